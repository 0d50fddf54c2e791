/*
 * Keeps at most one default-network callback registered for the process. Each online or offline
 * change is queued with its time, and then a sync is kicked. start and stop both lock on the
 * object, so racing calls cannot register two callbacks.
 */
package com.quamera.haazri.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/** Records the default network going online and offline into [EventQueue] and kicks a sync. */
object ConnectivityWatcher {
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Registers once; a second start while watching does nothing. */
    @Synchronized fun start(ctx: Context) {
        if (callback != null) return
        val app = ctx.applicationContext
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = record(app, "online")
            override fun onLost(network: Network) = record(app, "offline")
        }
        (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(cb)
        callback = cb
    }

    @Synchronized fun stop(ctx: Context) {
        val cb = callback ?: return
        // The field is cleared before unregistering, so a failed unregister still leaves the
        // watcher free to start again.
        callback = null
        runCatching { (ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(cb) }
    }

    private fun record(ctx: Context, type: String) {
        EventQueue.add(ctx, type, System.currentTimeMillis())
        SyncWorker.kick(ctx)
    }
}
