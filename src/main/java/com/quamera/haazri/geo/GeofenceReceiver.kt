/*
 * Turns one geofence broadcast into one queued crossing, schedules the queue's delivery, then
 * updates the zone notice. A broadcast that fails to parse, carries an error or reports a
 * transition other than enter or exit is dropped before the queue is touched.
 */
package com.quamera.haazri.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.quamera.haazri.Notices

/**
 * Queues the shift fence's enter and exit crossings for delivery and shows the zone notice while
 * the worker is outside.
 */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return
        val type = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "enter"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "exit"
            else -> return
        }
        val app = context.applicationContext
        val loc = event.triggeringLocation
        // The fix's own time is used so a late broadcast still records the moment of crossing.
        // With no location, the current time is used and the position fields stay null.
        CrossingQueue.add(app, type, loc?.time ?: System.currentTimeMillis(), loc?.latitude, loc?.longitude, loc?.accuracy)
        CrossingQueue.schedule(app)
        if (type == "exit") Notices.leftZone(app) else Notices.backInZone(app)
    }
}
