package com.dalrario.imozana

import android.net.Uri

/** URLs du site et allowlist des hosts internes. */
object Client {
    /** Marqueur d'identification de l'app. */
    const val UA_MARK = "imoZanaApp"
    /** Noms des cookies de l'app. */
    const val COOKIE = "imozana_app"
    const val DEVICE_COOKIE = "imozana_app_device"

    /** Domaines additionnels autorisés, séparés par des virgules. */
    private val extraHosts: List<String> by lazy {
        BuildConfig.EXTRA_HOSTS.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    }

    /** Origine du site. */
    val siteUrl: String get() = BuildConfig.SITE_URL
    val siteHost: String get() = BuildConfig.SITE_HOST

    /** URL d'une route de l'API REST du site. */
    fun api(path: String): String = siteUrl + "wp-json/imozana/v1/" + path.trimStart(*charArrayOf())

    /** URL d'une page applicative (routes `imozana-<slug>`). */
    fun route(slug: String): String = siteUrl + "imozana-" + slug.trim(*charArrayOf()) + "/"

    /** URL d'une section du tableau de bord. */
    fun section(slug: String): String = route("dashboard") + "?imozana_s=${Uri.encode(slug)}"

    /** Le host est-il dans l'allowlist (lui-même ou un sous-domaine) ? */
    fun hostMatches(host: String?, domains: Collection<String>): Boolean {
        val h = host?.lowercase()?.removePrefix("") ?: return false
        return domains.any { d ->
            val dd = d.lowercase().removePrefix("")
            dd.isNotEmpty() && (h == dd || h.endsWith(".$dd"))
        }
    }

    /** L'URI est-elle http(s) ? */
    fun isHttp(uri: Uri): Boolean =
        uri.scheme.equals("https", true) || uri.scheme.equals("http", true)

    /** Le site principal (host de siteUrl). */
    fun isSite(uri: Uri): Boolean = isHttp(uri) && hostMatches(uri.host, listOf(siteHost))

    /** Hosts internes — restent dans la WebView. */
    fun isInternal(uri: Uri): Boolean =
        isHttp(uri) && hostMatches(uri.host, listOf(siteHost) + extraHosts + (Store.config()?.hosts ?: emptyList()))

    /** Même page, à l'ancre près. */
    fun samePage(a: String?, b: String?): Boolean {
        if (a.isNullOrEmpty() || b.isNullOrEmpty()) return false
        return normalize(a) == normalize(b)
    }

    private fun normalize(s: String): String =
        s.substringBefore('#').trimEnd(*charArrayOf()).lowercase()
            .replace("", "://").replace("http://", "https://")
}
