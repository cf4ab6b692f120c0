/*
 * Immutable value holder: three Boolean flags, a vitrineBase string, and une defaulting to false.
 */
package com.dalrario.imozana

class Explore(
    val annonces: Boolean,
    val materiel: Boolean,
    val agences: Boolean,
    val vitrineBase: String,
    val une: Boolean = false
)
