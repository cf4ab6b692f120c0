/*
 * The theme choices (auto, light, dark) and the cookies that tell the site which one applies.
 */
package com.dalrario.imozana

import android.webkit.CookieManager

object Theme {
    /** In the order of the theme menu's labels. */
    val ALL = listOf("auto", "light", "dark")

    /** Tells the site the theme choice and whether it is dark now. */
    fun syncCookies(night: Boolean) {
        val cm = CookieManager.getInstance()
        val secure = if (Client.siteUrl.startsWith("https")) "; Secure" else ""
        cm.setCookie(Client.siteUrl, "imozana_theme=${Store.themePref}; Path=/; Max-Age=31536000$secure; SameSite=Lax")
        cm.setCookie(Client.siteUrl, "imozana_dark=${if (night) 1 else 0}; Path=/; Max-Age=31536000$secure; SameSite=Lax")
        cm.flush()
    }
}
