/*
 * Keeps all events as one JSON array string in private SharedPreferences, and every call reads,
 * changes and writes the whole array under one lock. A sender takes drainSnapshot, delivers it,
 * then passes the count it sent to removeFirst. Because add only appends at the tail, events added
 * in between sit behind the ones removed.
 */
package com.quamera.haazri.telemetry

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persistent queue of device-state events awaiting [SyncWorker], oldest first. */
object EventQueue {
    private const val PREF = "haazri_events_q"
    private const val KEY = "q"
    /** Maximum number of queued events; the oldest are dropped beyond it. */
    private const val CAP = 500
    const val BATCH = 100

    private val lock = Any()

    fun add(ctx: Context, type: String, at: Long) = synchronized(lock) {
        val arr = read(ctx)
        arr.put(JSONObject().put("type", type).put("at", at))
        // With 500 already stored, adding one drops the oldest, so the length stays at 500.
        while (arr.length() > CAP) arr.remove(0)
        write(ctx, arr)
    }

    /** The oldest events, at most [BATCH] of them, without removing them. */
    fun drainSnapshot(ctx: Context): JSONArray = synchronized(lock) {
        val arr = read(ctx)
        JSONArray().also { out -> for (i in 0 until minOf(arr.length(), BATCH)) out.put(arr.get(i)) }
    }

    /** Removes the [n] oldest events. */
    fun removeFirst(ctx: Context, n: Int) = synchronized(lock) {
        val arr = read(ctx)
        repeat(minOf(n, arr.length())) { arr.remove(0) }
        write(ctx, arr)
    }

    /**
     * Stored text that cannot be parsed reads as an empty array, and the next write replaces it.
     */
    private fun read(ctx: Context): JSONArray =
        try { JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]")) }
        catch (_: Exception) { JSONArray() }

    private fun write(ctx: Context, arr: JSONArray) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
}
