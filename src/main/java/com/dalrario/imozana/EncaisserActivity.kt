package com.dalrario.imozana

class EncaisserActivity : ScreenActivity() {
    override val screenId = "encaisser"
    override val screenTitle = R.string.collect_rent
    override fun load() {}
}
