package com.quamera.haazri.geo

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.quamera.haazri.BuildConfig
import com.quamera.haazri.Store

/**
 * ONE geofence on the configured site, reporting enter and exit crossings.
 *
 * Opt-in OFF ⇒ no geofence.
 */
object GeofenceManager {

    /**
     * One fixed request id, so registering again replaces the fence rather than adding a second
     * one.
     */
    private const val ID = "shift"

    private fun client(ctx: Context): GeofencingClient = LocationServices.getGeofencingClient(ctx.applicationContext)

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across calls.
     */
    private fun pendingIntent(ctx: Context): PendingIntent {
        // Geofence intents must be mutable so the OS can fill in the event.
        return PendingIntent.getBroadcast(
            ctx.applicationContext,
            0,
            Intent(ctx, GeofenceReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    private fun hasBackgroundLocation(ctx: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Below API 29, background access comes with the location grant, so only 29+ checks it
        // separately.
        val bg = Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine && bg
    }

    /** Register the single site geofence. Requires opt-in + enrolment + BG location.
     *  @param radiusM site radius, clamped to 10..5000 m (default 200).
     *  Returns false (and arms nothing) if any precondition is unmet. */
    fun registerForShift(ctx: Context, lat: Double, lng: Double, radiusM: Float = BuildConfig.GEOFENCE_RADIUS_M): Boolean {
        if (!Store.optIn(ctx) || !Store.isEnrolled(ctx)) return false
        if (!hasBackgroundLocation(ctx)) return false
        // For example, 5 becomes 10 and 8000 becomes 5000.
        val r = radiusM.coerceIn(10f, 5000f)
        // The site is saved before registering, so it stays saved even if addGeofences throws. r
        // is always positive, so the radius is always overwritten.
        Store.saveSite(ctx, lat, lng, r)
        val fence = Geofence.Builder()
            .setRequestId(ID)
            .setCircularRegion(lat, lng, r)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            // Enter and exit only; no dwell transition.
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
            .setNotificationResponsiveness(60_000)            // responsiveness knob (battery)
            .build()
        val req = GeofencingRequest.Builder()
            // Fire ENTER immediately if the device is already inside the fence
            // when it is registered.
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofence(fence)
            .build()
        try {
            // Only a synchronous throw is caught here. The returned Task is not awaited, so true
            // means the request was issued.
            client(ctx).addGeofences(req, pendingIntent(ctx))
        } catch (_: Throwable) {
            return false
        }
        // Only flip once the fence registration call went through.
        Store.setShiftActive(ctx, true)
        return true
    }

    /** Shift ended: stop monitoring. */
    fun removeForShift(ctx: Context) {
        // The flag is cleared first so it reads off even if removal fails. Removal errors are
        // ignored.
        Store.setShiftActive(ctx, false)
        try { client(ctx).removeGeofences(listOf(ID)) } catch (_: Throwable) {}
    }
}
