/*
 * Tests the geofence path end to end: broadcasts built by Host.crossing pass through
 * GeofenceReceiver into CrossingQueue, and the crossings work delivers them. The second test
 * checks how flush treats a failure, a refusal and a device that is no longer enrolled.
 */
package com.quamera.haazri

import android.app.NotificationManager
import android.content.Context
import com.google.android.gms.location.Geofence
import com.quamera.haazri.geo.CrossingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CrossingTest : AppTest() {
    /**
     * True while any posted notification is on the zone channel.
     */
    private fun zoneShown() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.any { it.channelId == Notices.CH_ZONE }

    @Test fun `exit and enter reach the backend in order and drive the zone notice`() {
        enrol()
        Host.grantAll()
        // A broadcast with a nonzero error code must queue nothing.
        Host.crossing(Geofence.GEOFENCE_TRANSITION_EXIT, Host.location(12.98, 77.60, 1_000L), error = 1000)
        assertEquals(0, CrossingQueue.size(app))

        Host.crossing(Geofence.GEOFENCE_TRANSITION_EXIT, Host.location(12.98, 77.60, 1_000L))
        assertTrue(zoneShown())
        Host.crossing(Geofence.GEOFENCE_TRANSITION_ENTER, Host.location(12.97, 77.59, 2_000L))
        assertFalse(zoneShown())
        Host.runWork("haazri_crossings")
        val events = backend.bodies("/api/hz/geoEvent")
        assertEquals(listOf("exit", "enter"), events.map { it.getString("type") })
        assertEquals(listOf(1_000L, 2_000L), events.map { it.getLong("at") })
        assertEquals(12.98, events[0].getDouble("lat"), 0.0)
        assertEquals(77.60, events[0].getDouble("lng"), 0.0)
        // 12.0 is the accuracy that every Host.location carries.
        assertEquals(12.0, events[0].getDouble("acc"), 0.0)
        assertEquals(Store.deviceId(app), events[0].getString("deviceId"))
    }

    @Test fun `a retryable failure keeps the queue, a refusal drops the head, unenrolled drops all`() {
        enrol()
        CrossingQueue.add(app, "exit", 1L)
        CrossingQueue.add(app, "enter", 2L)
        backend.stop()
        // With no backend every send returns code 0, which is retryable, so flush reports false
        // and keeps both crossings.
        assertFalse(CrossingQueue.flush(app))
        assertEquals(2, CrossingQueue.size(app))

        // A fresh backend with another secret refuses each crossing. Reassigning the field means
        // the After method stops this backend.
        backend = Host.backend().apply { secret = "another" }
        assertTrue(CrossingQueue.flush(app))
        assertEquals(0, CrossingQueue.size(app))

        CrossingQueue.add(app, "exit", 3L)
        Store.clearEnrolment(app)
        // Once enrolment is cleared, the queue is emptied without sending any request.
        assertTrue(CrossingQueue.flush(app))
        assertEquals(0, CrossingQueue.size(app))
        assertTrue(backend.received.isEmpty())
    }
}
