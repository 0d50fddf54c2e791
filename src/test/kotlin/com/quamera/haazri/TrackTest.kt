/*
 * Follows a shift through tracking. Registering the site fence after enrolment and permissions
 * must mark the shift active and start TrackService with its notice. The first fix is posted to
 * /api/hz/beat at once and a fix within the beat interval is buffered, until removing the fence
 * flushes the buffer and stops tracking. Further cases cover the GPS-off notice, the need for
 * enrolment and the server's live flag.
 */
package com.quamera.haazri

import android.app.NotificationManager
import android.content.Context
import com.quamera.haazri.track.TrackService
import com.quamera.haazri.track.TrailBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TrackTest : AppTest() {
    private fun shown() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.map { it.channelId }

    /**
     * Shared setup: enrolment, every permission, the launched activity, and a 150 m fence at
     * 12.97, 77.59 that must register.
     */
    private fun onShift(): NativeBridge {
        enrol()
        Host.grantAll()
        val bridge = Host.bridge(Host.launch())
        assertTrue(bridge.registerGeofenceR(12.97, 77.59, 150.0))
        return bridge
    }

    @Test fun `the shift fence starts tracking, fixes go up with beats, removal flushes and stops`() {
        val bridge = onShift()
        // The site radius is kept as a Float, so 150.0 is compared as 150f.
        assertEquals(Store.Site(12.97, 77.59, 150f), Store.site(app))
        assertTrue(Store.shiftActive(app))
        Host.services()
        assertTrue(TrackService.running && Store.trackingOn(app))
        assertEquals(listOf(TrackService.CHANNEL), shown())

        Host.fix(12.9701, 77.5901)
        // Beats are posted off the test thread, so the test polls for them instead of reading at
        // once.
        Host.awaitTrue { backend.bodies("/api/hz/beat").isNotEmpty() }
        assertEquals(1, backend.bodies("/api/hz/beat")[0].getJSONArray("pts").length())
        Host.awaitTrue { TrailBuffer.size(app) == 0 }
        // Within the beat interval a fix is only buffered, until the clock-out sends it.
        Host.fix(12.9702, 77.5902)
        assertEquals(1, TrailBuffer.size(app))
        bridge.removeGeofence()
        Host.awaitTrue { backend.bodies("/api/hz/beat").size == 2 }
        assertEquals(12.9702, backend.bodies("/api/hz/beat")[1].getJSONArray("pts").getJSONObject(0).getDouble("lat"), 0.0)
        assertFalse(Store.shiftActive(app))
        // Host.services() is expected to give null once no tracking service is left to run.
        assertNull(Host.services())
        assertFalse(TrackService.running || Store.trackingOn(app))
    }

    @Test fun `location switched off shows the GPS notice, on again clears it`() {
        onShift()
        Host.services()
        Host.locationSwitch(false)
        assertTrue(Notices.CH_ALERT in shown())
        Host.locationSwitch(true)
        assertFalse(Notices.CH_ALERT in shown())
    }

    @Test fun `no fence without enrolment, and no tracking while the server says not live`() {
        Store.setOptIn(app, true)
        Host.grantAll()
        val bridge = Host.bridge(Host.launch())
        // Opt-in and permissions are not enough: without enrolment, registering the fence must
        // fail and leave no shift.
        assertFalse(bridge.registerGeofence(12.97, 77.59))
        assertFalse(Store.shiftActive(app))

        // With the server's live flag off, start must not launch the service; once the flag is on
        // again, it must.
        Store.setServerLive(app, false)
        TrackService.start(app)
        assertNull(shadowOf(app).nextStartedService)
        Store.setServerLive(app, true)
        TrackService.start(app)
        assertEquals(TrackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
