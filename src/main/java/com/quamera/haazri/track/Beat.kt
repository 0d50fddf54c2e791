package com.quamera.haazri.track

import android.content.Context
import android.location.Location
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.quamera.haazri.BuildConfig
import com.quamera.haazri.Product
import com.quamera.haazri.Store
import com.quamera.haazri.geo.GeofenceManager
import com.quamera.haazri.net.Api
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONObject

/**
 * Device pulse. [sendNow] posts it synchronously; [send] runs the post on a
 * short-lived background thread. Returns whether the device is on a live shift.
 */
object Beat {

    /** Fire a beat off the calling thread. [loc] may be null. [then] gets the result of [sendNow] (off-thread). */
    fun send(ctx: Context, loc: Location?, tracking: Boolean, then: ((Boolean?) -> Unit)? = null) {
        // Every throwable, including one from [then], is swallowed so this thread never takes down
        // the process; [then] is not called when the beat throws.
        thread {
            try {
                val live = sendNow(ctx, loc, tracking)
                then?.invoke(live)
            } catch (_: Throwable) {
            }
        }
    }

    /** Synchronous beat. Returns the server's onShift flag, or null when not sent or rejected. */
    fun sendNow(ctx: Context, loc: Location?, tracking: Boolean): Boolean? {
        // Dormant builds and devices not enrolled or not opted in send nothing and return null.
        if (!Product.LIVE) return null
        if (!Store.isEnrolled(ctx) || !Store.optIn(ctx)) return null
        val perm = JSONObject()
            .put("fine", Health.hasFine(ctx))
            .put("bg", Health.hasBackground(ctx))
            .put("notif", Health.hasNotifications(ctx))
            .put("battery", Health.batteryOk(ctx))
            .put("gps", Health.gpsOn(ctx))
        val body = JSONObject()
            .put("deviceId", Store.deviceId(ctx))
            .put("secret", Store.secret(ctx))
            .put("ver", BuildConfig.VERSION_NAME)
            .put("perm", perm)
            .put("tracking", tracking)
            .put("batt", Health.batteryPercent(ctx))
            .put("brand", Health.brand())
        if (loc != null) {
            body.put("lat", loc.latitude).put("lng", loc.longitude)
                .put("acc", loc.accuracy).put("fixAt", loc.time)
        }
        // peek leaves the points buffered, so a rejected post loses none of them.
        val trail = TrailBuffer.peek(ctx)
        if (trail.length() > 0) body.put("pts", trail)

        val resp = Api.post("/api/hz/beat", body)
        if (!resp.ok) return null
        // Set only after the server accepts the beat; BeatWorker reads it from another thread.
        lastOkAt = System.currentTimeMillis()

        val json = resp.json()
        // The save succeeded, so drop the points that were sent. Only the points
        // still unsent go up next time.
        if (trail.length() > 0) TrailBuffer.dropUpTo(ctx, trail.optJSONObject(trail.length() - 1)?.optLong("t") ?: 0L)

        // Runtime kill-switch; treated as live when the server omits the flag.
        val serverLive = json.optBoolean("live", true)
        Store.setServerLive(ctx, serverLive)
        if (!serverLive) {
            TrackService.stop(ctx)
            TrailBuffer.clear(ctx)
        }

        val onShift = json.optBoolean("onShift", false)
        val site = json.optJSONObject("site")
        if (onShift && site != null) {
            val lat = site.optDouble("lat")
            val lng = site.optDouble("lng")
            // The radius falls back to 100 when the server omits it.
            val radius = site.optDouble("radius", 100.0).toFloat()
            val old = Store.site(ctx)
            // Counts as changed only beyond 0.00001 degrees, about a metre, or 0.5 in radius, so a
            // radius going from 100.0 to 100.4 does not re-register the fence.
            val changed = old == null ||
                abs(old.lat - lat) > 0.00001 || abs(old.lng - lng) > 0.00001 ||
                abs(old.radius - radius) > 0.5f
            // The site is saved on every on-shift beat, even when unchanged.
            Store.saveSite(ctx, lat, lng, radius)
            // Register the fence when no shift is active yet or the site changed.
            if (!Store.shiftActive(ctx) || changed) {
                try { GeofenceManager.registerForShift(ctx, lat, lng, radius) } catch (_: Throwable) {}
            }
            // Keep the tracking service running during the shift.
            if (!TrackService.running) TrackService.start(ctx, foreground = true)
        } else if (!onShift && Store.shiftActive(ctx) &&
            System.currentTimeMillis() - Store.shiftAt(ctx) > 300_000L
        ) {
            // Server says off shift and the shift went active more than 5 min ago:
            // tear down the fence and the service.
            try { GeofenceManager.removeForShift(ctx) } catch (_: Throwable) {}
            TrackService.stop(ctx)
        }
        // false also means accepted but off shift; only a skipped or rejected beat gives null.
        return onShift
    }

    /** Schedule the periodic catch-up beat (~30 min). Idempotent. */
    fun schedule(ctx: Context) {
        if (!Product.LIVE) return
        // UPDATE keeps an already enqueued periodic beat and its schedule instead of restarting
        // the period on every call.
        val req = PeriodicWorkRequestBuilder<BeatWorker>(30, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniquePeriodicWork("haazri_beat", ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    /** Fire an immediate one-off beat via the worker (network-gated). */
    fun kick(ctx: Context) {
        if (!Product.LIVE) return
        val req = OneTimeWorkRequestBuilder<BeatWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE cancels a pending or running one-off beat, so only the newest one runs.
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork("haazri_beat_now", ExistingWorkPolicy.REPLACE, req)
    }

    // When the server last accepted a beat. BeatWorker skips its run while the
    // service is running and this is recent.
    @Volatile var lastOkAt: Long = 0L
}
