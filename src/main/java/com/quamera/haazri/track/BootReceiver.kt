package com.quamera.haazri.track

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quamera.haazri.Store
import com.quamera.haazri.geo.GeofenceManager

/**
 * On boot or app update, re-arms the periodic beat and, if a shift is running,
 * the shift fence and the tracking service, then kicks an immediate beat.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Any other broadcast is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED &&
            action != "android.intent.action.QUICKBOOT_POWERON"
        ) return
        val appCtx = context.applicationContext
        try {
            // Nothing is re-armed for a device that is not enrolled or has opted out.
            if (!Store.isEnrolled(appCtx) || !Store.optIn(appCtx)) return
            Beat.schedule(appCtx) // reboot-proof safety net
            if (Store.shiftActive(appCtx)) {
                // Geofences do not survive a reboot, so the saved site is registered again; with
                // no saved site only the service starts.
                Store.site(appCtx)?.let { s ->
                    try { GeofenceManager.registerForShift(appCtx, s.lat, s.lng, s.radius) } catch (_: Throwable) {}
                }
                // Foreground start: BOOT_COMPLETED is a system broadcast, eligible
                // to promote to an FGS.
                TrackService.start(appCtx, foreground = true)
            }
            // The kick runs even with no active shift, so the server's reply can start one.
            Beat.kick(appCtx)
        } catch (_: Throwable) {
            // Never crash the receiver; the periodic worker is the safety net.
        }
    }
}
