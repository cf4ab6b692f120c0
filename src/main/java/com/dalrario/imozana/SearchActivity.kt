package com.dalrario.imozana

class SearchActivity : ScreenActivity() {
    override val screenId = "recherche"
    override val screenTitle = R.string.search
    override fun load() {}
}
