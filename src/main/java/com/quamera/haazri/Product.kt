package com.quamera.haazri

import android.content.Context

import androidx.work.WorkManager

import com.quamera.haazri.track.TrackService

/**
 * The product gate — one build flag, two products:
 *
 *   LIVE=true  — the live trail build.
 *   LIVE=false — Haazri Attendance.
 */
object Product {
    // false for the attendance build
    val LIVE = BuildConfig.LIVE

    /** Product name reported to the web layer. */
    val app: String get() = if (LIVE) "live" else "haazri"

    /**
     * A LIVE build may track unless the server has marked this device as not live.
     */
    fun mayTrack(ctx: Context): Boolean = LIVE && Store.serverLive(ctx) != false

    /**
     * Outside a LIVE build, tears down the beat work, the tracking service and the
     * tracking flag; each step is best effort.
     */
    fun settle(ctx: Context) {
        // LIVE builds return at once and keep all tracking work.
        if (LIVE) return
        val app = ctx.applicationContext
        // Each step is wrapped separately, so one failure never blocks the rest. Cancelling a
        // unique work name that isn't enqueued does nothing.
        runCatching { WorkManager.getInstance(app).cancelUniqueWork("haazri_beat") }
        runCatching { WorkManager.getInstance(app).cancelUniqueWork("haazri_beat_now") }
        runCatching { TrackService.stop(app) }
        runCatching { Store.setTrackingOn(app, false) }
    }
}
