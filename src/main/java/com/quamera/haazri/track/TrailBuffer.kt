package com.quamera.haazri.track

import android.content.Context
import android.location.Location

import org.json.JSONArray
import org.json.JSONObject

/**
 * Small persistent buffer of trail points awaiting flush, stored in shared preferences.
 * Coordinates are rounded to 5 decimal places.
 */
object TrailBuffer {
    private const val PREF = "haazri_trail_q"
    private const val KEY = "q"
    /** Maximum number of queued points; the oldest are dropped beyond it. */
    private const val CAP = 1500
    const val BATCH = 120

    /**
     * Every read-modify-write holds this lock so concurrent adds and drops don't overwrite each
     * other.
     */
    private val lock = Any()

    fun add(ctx: Context, loc: Location) = synchronized(lock) {
        val arr = read(ctx)
        arr.put(JSONObject()
            .put("t", loc.time)
            .put("lat", round(loc.latitude))
            .put("lng", round(loc.longitude))
            .put("acc", Math.round(loc.accuracy)))
        // Drop oldest beyond the cap.
        val capped = if (arr.length() > CAP) {
            val n = JSONArray()
            // Keeps the newest CAP entries; with 1501 stored, indices 1 through 1500 survive.
            for (i in (arr.length() - CAP) until arr.length()) n.put(arr.get(i))
            n
        } else arr
        write(ctx, capped)
    }

    /** The oldest points, at most [BATCH] of them, without removing them. */
    fun peek(ctx: Context): JSONArray = synchronized(lock) {
        val arr = read(ctx)
        val out = JSONArray()
        val n = minOf(arr.length(), BATCH)
        for (i in 0 until n) out.put(arr.get(i))
        out
    }

    /** Removes every queued point with time <= [upTo]. */
    fun dropUpTo(ctx: Context, upTo: Long) = synchronized(lock) {
        val arr = read(ctx)
        val kept = JSONArray()
        for (i in 0 until arr.length()) {
            // Non-object entries are discarded here too, and an entry without "t" reads as 0, so
            // it is dropped whenever upTo is non-negative.
            val item = arr.optJSONObject(i) ?: continue
            if (item.optLong("t") > upTo) kept.put(item)
        }
        write(ctx, kept)
    }

    fun size(ctx: Context): Int = synchronized(lock) { read(ctx).length() }

    fun clear(ctx: Context) = synchronized(lock) { write(ctx, JSONArray()) }

    private fun read(ctx: Context): JSONArray {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A stored value that fails to parse reads as empty, and the next write replaces it.
        return try { JSONArray(sp.getString(KEY, "[]")) } catch (e: Exception) { JSONArray() }
    }

    private fun write(ctx: Context, arr: JSONArray) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()

    /**
     * 12.3456789 becomes 12.34568.
     */
    private fun round(v: Double) = Math.round(v * 100000.0) / 100000.0
}
