/*
 * Follows a push from device registration to the notification's target screens. Sign-in registers
 * the device's FCM token on the site for user 1, home asks for the notification permission, and
 * PushService turns a started intent's extras into a notification. The opens helper reads back the
 * intents saved in a notification's content PendingIntent, which show the stack it builds.
 */
package com.dalrario.imozana

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /** The screens the notification [tag] opens, bottom of the stack first. */
    private fun opens(tag: String) = shadowOf(nm.getNotification(tag, 1).contentIntent).savedIntents.toList()

    @Before fun up() { Site.start() }
    @After fun down() { Site.stop() }

    @Test fun push() {
        Robo.signIn()
        assertEquals(listOf(1 to Store.fcmToken), Site.devices().map { it.user to it.fcm })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        Robo.settle()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(home.get()).lastRequestedPermission.requestedPermissions)
        Robolectric.buildService(PushService::class.java, Intent().putExtra("title", "Loyer en retard")
            .putExtra("body", "Aminata Fall a 40 jours de retard.").putExtra("native", "impayes").putExtra("tag", "n1"))
            .create().startCommand(0, 1)
        Robo.settle()
        assertEquals("Loyer en retard", nm.getNotification("n1", 1).extras.getString(Notification.EXTRA_TITLE))
        // A native target opens above HomeActivity, so back leads home.
        assertEquals(listOf(HomeActivity::class.java.name, ImpayesActivity::class.java.name), opens("n1").map { it.component!!.className })
        home.pause().stop().destroy()
    }

    @Test fun notificationTargets() {
        val page = Site.url + "imozana-bien/100/"
        // A page with an unknown native id opens the page in WebActivity. With neither a page nor
        // a native id, the notifications list opens.
        Notifier.show(app, "A", "a", page, "inconnu", "a")
        Notifier.show(app, "B", "b", "", "", "b")
        opens("a").last().let { assertEquals(WebActivity::class.java.name to page, it.component!!.className to it.getStringExtra("url")) }
        assertEquals(NotificationsActivity::class.java.name, opens("b").last().component!!.className)
    }
}
