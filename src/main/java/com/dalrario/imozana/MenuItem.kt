package com.dalrario.imozana

/** A menu leaf — a WebView page or a native one. */
class MenuItem(
    val id: String,
    val label: String,
    val icon: String,
    val group: String,
    val metier: String,
    /** "web" opens a WebView page, "native" maps to a Kotlin-built screen. */
    val kind: String,
    val url: String,
    val badge: Int,
)
