package com.quamera.haazri.track

import android.content.Context
import android.location.Location
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import com.quamera.haazri.Product
import com.quamera.haazri.Store
import com.quamera.haazri.geo.CrossingQueue
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Periodic WorkManager catch-up beat. Skips when the tracking service has beaten
 * recently or it is night and no shift is active, flushes queued geofence
 * crossings, and during a shift attaches a current location to the beat.
 */
class BeatWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        if (!Product.LIVE) {
            // A dormant build takes the periodic beat off the scheduler.
            try { WorkManager.getInstance(app).cancelUniqueWork("haazri_beat") } catch (_: Throwable) {}
            return Result.success()
        }
        if (!Store.isEnrolled(app) || !Store.optIn(app)) return Result.success()
        val now = System.currentTimeMillis()

        // The running service already beats on its own; skip if it succeeded in the last 10 min.
        val serviceLive = TrackService.running && now - Beat.lastOkAt < 10 * 60_000L
        if (serviceLive) return Result.success()

        // Uses the device's local time zone; the quiet window runs 23:00 to 05:59.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Outside a shift, don't wake at night.
        val quietHours = hour >= 23 || hour < 6
        if (quietHours && !Store.shiftActive(app)) return Result.success()

        // Drain any queued geofence crossings.
        if (CrossingQueue.size(app) > 0) CrossingQueue.schedule(app)

        // Only during a shift, with permissions and GPS on, ask for a current fix;
        // otherwise send a coordinate-free beat.
        val loc: Location? = if (
            Store.shiftActive(app) &&
            Health.hasFine(app) && Health.hasBackground(app) && Health.gpsOn(app)
        ) {
            try {
                // Waits up to 20 s for a fix and accepts a cached one up to 2 min old.
                val req = CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setDurationMillis(20_000)
                    .setMaxUpdateAgeMillis(120_000)
                    .build()
                // The 25 s wait outlasts the 20 s request; a timeout or error throws and the beat
                // goes without coordinates.
                Tasks.await(LocationServices.getFusedLocationProviderClient(app).getCurrentLocation(req, null), 25, TimeUnit.SECONDS)
            } catch (_: Throwable) {
                null
            }
        } else null

        val live = try { Beat.sendNow(app, loc, TrackService.running) } catch (_: Throwable) { null }
        // null means rejected or thrown here, so WorkManager retries with backoff.
        return if (live == null) Result.retry() else Result.success()
    }
}
