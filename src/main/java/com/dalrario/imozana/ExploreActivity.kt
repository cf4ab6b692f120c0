/*
 * Launches ExploreActivity for URIs that argsFor maps to arguments, passing their string form
 * under the "args" extra.
 */
package com.dalrario.imozana

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Ouvre l'écran Explore si le lien est reconnu ; renvoie false sinon. */
fun Context.openExploreLink(uri: Uri): Boolean {
    val args = ExploreActivity.argsFor(uri) ?: return false
    startActivity(Intent(this, ExploreActivity::class.java).putExtra("args", args.toString()))
    return true
}
