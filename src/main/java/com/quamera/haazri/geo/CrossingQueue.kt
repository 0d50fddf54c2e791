package com.quamera.haazri.geo

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.quamera.haazri.Store
import com.quamera.haazri.net.Api
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable outbox for geofence crossings. Each event carries `at`, the time it
 * happened; events are delivered in order. The queue is capped at 100 entries.
 */
object CrossingQueue {
    private const val PREF = "haazri_crossings_q"
    private const val KEY = "q"
    /**
     * When full, the oldest entries are dropped, never the new one.
     */
    private const val CAP = 100
    private val lock = Any()

    fun add(
        ctx: Context,
        type: String,
        at: Long,
        lat: Double? = null,
        lng: Double? = null,
        acc: Float? = null,
    ) {
        synchronized(lock) {
            // Read, append and write happen under one lock so that two concurrent add() calls
            // can't lose an entry.
            val arr = read(ctx)
            arr.put(JSONObject().put("type", type).put("at", at).apply {
                // Position is sent only when we actually have a fix.
                if (lat != null && lng != null && acc != null && acc > 0f) {
                    put("lat", lat); put("lng", lng); put("acc", acc.toDouble())
                }
            })
            // Keep only the newest CAP entries.
            val capped = if (arr.length() > CAP) {
                val newest = JSONArray()
                // For example, with 101 entries this copies indices 1..100 and drops index 0, the
                // oldest.
                for (i in (arr.length() - CAP) until arr.length()) newest.put(arr.get(i))
                newest
            } else arr
            write(ctx, capped)
        }
    }

    private val busy = AtomicBoolean(false)

    /**
     * Deliver in order; STOP at the first retryable failure and keep the rest.
     *
     * `budgetMs` bounds how long one drain may run; everything unsent stays
     * queued for the next cycle.
     */
    fun flush(ctx: Context, budgetMs: Long = Long.MAX_VALUE): Boolean {
        // Single-flight: two concurrent drains would read the same head.
        // A caller that finds a drain in flight reports that nothing was
        // flushed by it.
        if (!busy.compareAndSet(false, true)) return false
        try {
            return flushNow(ctx, budgetMs)
        } finally {
            busy.set(false)
        }
    }

    private fun flushNow(ctx: Context, budgetMs: Long): Boolean {
        // Clearing the queue and returning true tells the worker to stop retrying.
        if (!Store.isEnrolled(ctx)) {
            // A disabled/cleared device can never deliver. Drop the queue rather
            // than leaving events that would fail forever.
            synchronized(lock) { write(ctx, JSONArray()) }
            return true
        }
        val started = System.currentTimeMillis()
        // The budget is checked only between sends, so one slow POST can overrun it. The default
        // budget runs until the queue is empty or a send fails retryably.
        while (System.currentTimeMillis() - started <= budgetMs) {
            // Re-read the head INSIDE the lock every iteration. The network
            // POST happens OUTSIDE the lock so add() is never blocked by it.
            val head = synchronized(lock) {
                val arr = read(ctx)
                // An empty queue returns true from flushNow itself, which counts as success.
                if (arr.length() == 0) return true
                // A corrupt head must not block the entries behind it: drop it
                // and carry on.
                arr.optJSONObject(0) ?: run { dropHead(ctx, arr); return@synchronized null }
            } ?: continue

            val body = JSONObject()
                .put("deviceId", Store.deviceId(ctx))
                .put("secret", Store.secret(ctx))
                .put("type", head.optString("type"))
                .put("at", head.optLong("at"))
                .put("sentAt", System.currentTimeMillis())
            if (head.has("lat")) {
                body.put("lat", head.optDouble("lat"))
                    .put("lng", head.optDouble("lng"))
                    .put("acc", head.optDouble("acc"))
            }
            val r = Api.post("/api/hz/geoEvent", body)

            // The head stays queued for a later retry. A non-retryable failure falls through and
            // is dropped like a success.
            if (!r.ok && Api.retryable(r)) return false
            // Delivered, or definitively refused (it will never succeed): drop
            // the head, but only if it is still the entry we sent.
            synchronized(lock) {
                val arr = read(ctx)
                val first = arr.optJSONObject(0)
                // During the POST, add() may have capped the queue and removed the sent entry.
                // Matching on at+type keeps a newer head from being dropped instead.
                if (first != null && first.optLong("at") == head.optLong("at") &&
                    first.optString("type") == head.optString("type")) {
                    dropHead(ctx, arr)
                }
            }
        }
        // Out of budget with work left: come back on the next schedule.
        return false
    }

    /** Remove the head entry and persist — synchronous so the write can't be
     *  overwritten by a concurrent add() before it lands. */
    private fun dropHead(ctx: Context, arr: JSONArray) {
        // Callers must hold lock. Both call sites do.
        val rest = JSONArray()
        for (i in 1 until arr.length()) rest.put(arr.get(i))
        write(ctx, rest)
    }

    fun size(ctx: Context): Int = synchronized(lock) { read(ctx).length() }

    /** (Re)arm a background flush. KEEP leaves an already queued one in place. */
    fun schedule(ctx: Context) {
        // With KEEP, calling this while a flush is pending or running adds nothing.
        val req = OneTimeWorkRequest.Builder(CrossingWorker::class.java)
            // Network only.
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork("haazri_crossings", ExistingWorkPolicy.KEEP, req)
    }

    /**
     * Corrupt stored JSON reads as empty, and the next write then replaces it.
     */
    private fun read(ctx: Context): JSONArray =
        try { JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]")) }
        catch (_: Exception) { JSONArray() }

    private fun write(ctx: Context, arr: JSONArray) {
        // commit() rather than apply(), so the next read under the lock sees this write.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).commit()
    }
}
