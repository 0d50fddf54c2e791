package com.quamera.haazri

import android.webkit.JavascriptInterface

import com.quamera.haazri.geo.GeofenceManager
import com.quamera.haazri.telemetry.ConnectivityWatcher
import com.quamera.haazri.telemetry.SyncWorker
import com.quamera.haazri.track.Beat
import com.quamera.haazri.track.Health
import com.quamera.haazri.track.TrackService
import com.quamera.haazri.track.TrailBuffer

/**
 * Surface exposed to the web layer. Intentionally dumb: no secrets, no decisions,
 * just values and idempotent intents.
 */
class NativeBridge(private val activity: HostActivity) {

    @JavascriptInterface fun version(): String = BuildConfig.VERSION_NAME

    // Which product the phone is running.
    @JavascriptInterface fun app(): String = Product.app

    @JavascriptInterface fun platform(): String = "android"

    // ── device identity ──
    @JavascriptInterface fun deviceId(): String = Store.deviceId(activity)
    @JavascriptInterface fun fcmToken(): String = Store.fcmToken(activity) ?: ""
    /**
     * A failing store read reports "not enrolled" to the page instead of throwing across the
     * bridge.
     */
    @JavascriptInterface fun isEnrolled(): Boolean = runCatching { Store.isEnrolled(activity) }.getOrDefault(false)

    // ── enrolment ──
    @JavascriptInterface
    fun saveEnrolment(secret: String, shopId: String, empId: String?) {
        // A blank employee id is stored as null, so "" and "   " both mean no employee id.
        runCatching { Store.saveEnrolment(activity, secret, shopId, empId?.ifBlank { null }) }
    }
    @JavascriptInterface fun clearEnrolment() { runCatching { Store.clearEnrolment(activity) } }

    // ── duty → tracking follows ──
    @JavascriptInterface
    fun setOptIn(on: Boolean) = runCatching {
        // The flag is written first, so a failure after it still leaves the new setting stored.
        // The trailing let discards the Result, so the page always gets nothing back.
        Store.setOptIn(activity, on)
        if (on) {
            // Turning duty on asks for the workplace permissions and schedules the beat.
            activity.runOnUiThread { runCatching { activity.ensureWorkplacePermissions() } }
            // The permission request is only posted to the UI thread, so the beat is scheduled
            // before the worker has answered any prompt.
            Beat.schedule(activity)
        } else {
            GeofenceManager.removeForShift(activity); TrackService.stop(activity)
        }
    }.let { }
    @JavascriptInterface fun optIn(): Boolean = Store.optIn(activity)

    /**
     * JavascriptInterface methods run on a WebView background thread, so anything that touches the
     * activity is posted to the UI thread.
     */
    @JavascriptInterface fun askNotifications() = activity.runOnUiThread { runCatching { activity.askNotifications() } }
    @JavascriptInterface fun requestPermissions() = activity.runOnUiThread { runCatching { activity.ensureWorkplacePermissions() } }

    @JavascriptInterface
    fun registerGeofence(lat: Double, lng: Double): Boolean =
        runCatching { GeofenceManager.registerForShift(activity, lat, lng) }.getOrDefault(false)

    // Geofence radius passed from the web; returns the registration result and,
    // on success, also starts TrackService from this foreground call.
    @JavascriptInterface
    fun registerGeofenceR(lat: Double, lng: Double, radiusM: Double): Boolean {
        // The radius arrives as a Double and is narrowed to Float. A throw counts as a failed
        // registration.
        val ok = runCatching { GeofenceManager.registerForShift(activity, lat, lng, radiusM.toFloat()) }.getOrDefault(false)
        // The result reports only the geofence registration. The service start is posted and may
        // still fail silently.
        if (ok) activity.runOnUiThread { runCatching { TrackService.start(activity) } }
        return ok
    }
    @JavascriptInterface
    fun removeGeofence() {
        // Each step has its own runCatching, so a failure in one never skips the flush or the stop
        // that follow.
        runCatching { GeofenceManager.removeForShift(activity) }
        // Clock-out: send any still-buffered fixes as a beat, then stop
        // continuous tracking.
        runCatching { if (Product.LIVE && TrailBuffer.size(activity) > 0) Beat.send(activity.applicationContext, null, false) }
        runCatching { TrackService.stop(activity) }
    }

    // The tracking health verdict as a string; empty on failure.
    @JavascriptInterface fun trackingStatus(): String =
        runCatching { Health.status(activity).toString() }.getOrDefault("")
    // One-tap handlers for the status actions (best effort).
    @JavascriptInterface fun fixBattery() = activity.runOnUiThread { runCatching { Health.fixBattery(activity) } }
    @JavascriptInterface fun openAppSettings() = activity.runOnUiThread { runCatching { Health.openAppSettings(activity) } }
    @JavascriptInterface fun openAutostart() = activity.runOnUiThread { runCatching { Health.openAutostart(activity) } }
    // The shift screen marks the autostart step done once the worker confirms it.
    @JavascriptInterface fun setAutostartDone(on: Boolean) { runCatching { Store.setAutostartDone(activity, on) } }

    // Schedules the periodic beat and kicks one right away.
    @JavascriptInterface fun checkIn() {
        // Both calls share one runCatching, so if scheduling throws, the immediate kick is
        // skipped.
        runCatching { Beat.schedule(activity); Beat.kick(activity) }
    }

    // Starts the connectivity watcher and kicks a telemetry sync.
    @JavascriptInterface fun startTelemetry() {
        runCatching { ConnectivityWatcher.start(activity); SyncWorker.kick(activity) }
    }
    @JavascriptInterface fun stopTelemetry() { ConnectivityWatcher.stop(activity) }
}
