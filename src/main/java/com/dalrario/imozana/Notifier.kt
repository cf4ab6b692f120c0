/*
 * Registers the single notification channel and posts notifications that open a screen chosen from
 * the payload. From O on, createChannels must run before show, because show always posts to
 * CHANNEL_GENERAL. show resolves the target, stacks it above Home and posts it keyed by tag.
 */
package com.dalrario.imozana

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Shows system notifications.
 *
 * Android requires a notification channel since O — without one nothing shows.
 */
object Notifier {

    const val CHANNEL_GENERAL = "general"

    /** Safe to call on every launch. */
    fun createChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Re-creating an existing channel id only updates its name and description; the user's
        // importance settings stay.
        val general = NotificationChannel(
            CHANNEL_GENERAL,
            ctx.getString(R.string.channel_general),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = ctx.getString(R.string.channel_general_desc) }
        nm.createNotificationChannel(general)
    }

    fun builder(ctx: Context, channel: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(ctx, channel)
        else
            @Suppress("DEPRECATION") Notification.Builder(ctx)

    /**
     * Display one notification. It opens the most relevant place in the app:
     * a native screen wins over a WebView page, and with neither it opens the
     * Notifications screen.
     */
    fun show(ctx: Context, title: String, body: String, url: String, native: String, tag: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A native id must be known, or it falls through to the url check. Native "impayes" opens
        // ImpayesActivity, while an unknown native id with a url opens WebActivity. Known ids
        // without their own case open NotificationsActivity.
        val open = when {
            native.isNotEmpty() && Screens.isKnown(native) -> {
                val target = when (native) {
                    "home" -> HomeActivity::class.java
                    "materiel" -> MaterielActivity::class.java
                    "recherche" -> SearchActivity::class.java
                    "encaisser" -> EncaisserActivity::class.java
                    "impayes" -> ImpayesActivity::class.java
                    else -> NotificationsActivity::class.java
                }
                Intent(ctx, target)
            }
            url.isNotEmpty() -> Intent(ctx, WebActivity::class.java).putExtra(WebActivity.EXTRA_URL, url)
            else -> Intent(ctx, NotificationsActivity::class.java)
        }
        // Home sits under the opened screen so that back returns to it.
        val pending = TaskStackBuilder.create(ctx)
            .addNextIntent(Intent(ctx, HomeActivity::class.java))
            .addNextIntent(open)
            .getPendingIntent(
                tag.hashCode(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // Priority and defaults matter only before O; from O the channel importance governs. The
        // content intent uses tag.hashCode() as its request code with FLAG_UPDATE_CURRENT, so a
        // repeated tag refreshes the stored intent.
        val notification = builder(ctx, CHANNEL_GENERAL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(ctx.getColor(R.color.brand_primary))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()

        // With the id fixed at 1, the tag is the identity: a new notification with the same tag
        // replaces the shown one, and different tags stack.
        nm.notify(tag, 1, notification)
    }
}
