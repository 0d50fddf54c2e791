/*
 * Builds and posts local notifications with NotificationCompat, and does nothing when
 * notifications may not be posted. The zone and GPS notices use fixed ids. Posting again replaces
 * the earlier notice, and the matching clear call cancels it by the same id. Owner alerts add a
 * tap action that opens HostActivity, and each one gets an id derived from its tag. Posting
 * failures are swallowed, while the clear calls return their Result.
 */
package com.quamera.haazri

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Local notices the phone shows itself: the work-zone nudge, the GPS-off alert
 * and owner alerts.
 */
object Notices {
    const val CH_ZONE = "haazri_zone"
    const val CH_ALERT = "haazri_alert"

    /**
     * Fixed ids mean at most one zone notice and one GPS notice are shown at a time; backInZone
     * and gpsBack cancel by these ids.
     */
    private const val ID_ZONE = 5101
    private const val ID_GPS = 5102

    /**
     * Below API 33 posting needs no runtime permission, so POST_NOTIFICATIONS is only checked from
     * 33 up.
     */
    private fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * highPriority picks PRIORITY_DEFAULT and otherwise PRIORITY_LOW, so these notices never use
     * PRIORITY_HIGH, unlike ownerAlert.
     */
    private fun show(ctx: Context, id: Int, channel: String, title: String, text: String, highPriority: Boolean) {
        if (!canPost(ctx)) return
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat_locate)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(if (highPriority) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }

    /**
     * Cancelling an id that is not showing is harmless, and any thrown error comes back in the
     * Result rather than propagating.
     */
    @Suppress("MissingPermission")
    private fun clearNotice(ctx: Context, id: Int): Result<Unit> = runCatching {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }

    /** Soft nudge that time away from the shop is being recorded. */
    fun leftZone(ctx: Context) = show(
        ctx, ID_ZONE, CH_ZONE, "You've left the work zone",
        "Time away from the shop is being recorded until you're back.", highPriority = false
    )

    fun backInZone(ctx: Context): Result<Unit> = clearNotice(ctx, ID_ZONE)

    /** GPS switched off mid-shift — ask the worker to turn it back on. */
    fun gpsOff(ctx: Context) = show(
        ctx, ID_GPS, CH_ALERT, "Turn location back on",
        "Your shift needs location to confirm you're at work. Please switch it on.", highPriority = true
    )

    fun gpsBack(ctx: Context): Result<Unit> = clearNotice(ctx, ID_GPS)

    // ── owner-side alerts, always on the dedicated owner channel ──
    const val CH_OWNER = "haazri_owner"
    /**
     * Every alert builds its PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so all
     * alerts share one tap intent.
     */
    fun ownerAlert(ctx: Context, title: String, text: String, tag: String) {
        if (!canPost(ctx)) return
        // Tap brings HostActivity to the front (single top)
        val open = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, HostActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(ctx, CH_OWNER)
            .setSmallIcon(R.drawable.ic_stat_locate)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // distinct id per distinct tag so several alerts stack instead of overwriting
        val id = 6000 + (if (tag.isNotBlank()) tag.hashCode() and 0xFFFF else (System.currentTimeMillis() % 100000).toInt())
        // For a non-blank tag the id is 6000 plus the low 16 bits of its hashCode (6000–71535), so
        // repeating a tag replaces that alert. A blank tag uses the current millis mod 100000
        // instead (6000–105999).
        runCatching { NotificationManagerCompat.from(ctx).notify(id, n) }
    }
}
