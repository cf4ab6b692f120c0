/*
 * The native screens by id: which ones the app has, and opening one with its arguments.
 */
package com.dalrario.imozana

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject

object Screens {
    private val all = mapOf(
        "home" to HomeActivity::class.java,
        "notifications" to NotificationsActivity::class.java,
        "impayes" to ImpayesActivity::class.java,
        "materiel" to MaterielActivity::class.java,
        "explorer" to ExploreActivity::class.java,
        "recherche" to SearchActivity::class.java,
        "encaisser" to EncaisserActivity::class.java,
    )

    fun isKnown(id: String) = id in all

    /** Starts the screen [id] with [args] as its "args" extra; false for an unknown id. */
    fun open(ctx: Context, id: String, args: JSONObject? = null): Boolean {
        val target = all[id] ?: return false
        val intent = Intent(ctx, target)
        args?.let { intent.putExtra("args", it.toString()) }
        // The running home comes to the front instead of a new one on top.
        if (id == "home") intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
        return true
    }
}
