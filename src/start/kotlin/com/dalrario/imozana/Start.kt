/*
 * The app's start under its host, Robolectric (not a test: it asserts nothing). It starts the site
 * stand-in, lets Robolectric create App from the manifest, launches the manifest's launcher
 * activity, waits for the home screen's refresh and prints the texts it shows, in screen order.
 */
package com.dalrario.imozana

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Site.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        Robo.settle()
        println(Robo.texts(activity.window.decorView).joinToString("\n", "--- ${activity.javaClass.simpleName}\n"))
        Site.stop()
    }
}
