/*
 * Robolectric tests of the beat path through NativeBridge, boot, Beat.sendNow and Api. They cover
 * when beats are scheduled and sent, what a beat carries, and how the backend's reply changes the
 * shift, the site, tracking and the trail. Each test starts from AppTest's fresh host, with the
 * Backend recording request bodies per path.
 */
package com.quamera.haazri

import android.Manifest
import android.content.Intent
import com.quamera.haazri.net.Api
import com.quamera.haazri.track.Beat
import com.quamera.haazri.track.TrackService
import com.quamera.haazri.track.TrailBuffer
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BeatTest : AppTest() {
    /**
     * Saves the JVM's default zone so the After method can restore it for later tests.
     */
    private val zone = TimeZone.getDefault()

    /** Midday on the device's clock: BeatWorker sends nothing at night off shift. */
    @Before fun midday() {
        // Picks the UTC offset that makes the local hour 12. At 03:xx UTC, (12 - 3 + 36) % 24 - 12
        // gives +9, and at 20:xx UTC it gives -8. The +36 keeps the operand positive, and the
        // result stays within -12..+11.
        val hours = (12 - ZonedDateTime.now(ZoneOffset.UTC).hour + 36) % 24 - 12
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hours)))
    }

    @After fun zone() = TimeZone.setDefault(zone)

    /**
     * Returns null when nothing was started, and reading it consumes the recorded start.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test fun `checkIn delivers a beat, and nothing before enrolment`() {
        val bridge = Host.bridge(Host.launch())
        bridge.checkIn()
        Host.runWork("haazri_beat_now")
        // Before enrolment, neither checkIn nor running the immediate work reaches the backend.
        assertTrue(backend.received.isEmpty())

        bridge.saveEnrolment("s3cret", "shop-1", "")
        bridge.setOptIn(true)
        bridge.checkIn()
        assertTrue(Host.enqueued("haazri_beat"))
        Host.runWork("haazri_beat_now")
        val beat = backend.bodies("/api/hz/beat").single()
        assertEquals(bridge.deviceId(), beat.getString("deviceId"))
        assertEquals("s3cret", beat.getString("secret"))
        for (key in listOf("perm", "batt", "brand")) assertTrue(key, beat.has(key))
    }

    @Test fun `duty opt-in asks for permissions and schedules the beat, opt-out stops tracking`() {
        val activity = Host.launch()
        val bridge = Host.bridge(activity)
        bridge.setOptIn(true)
        assertTrue(bridge.optIn())
        // Opting in with nothing granted starts at the first prompt round, which is fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertTrue(Host.enqueued("haazri_beat"))

        Store.setShiftActive(app, true)
        bridge.setOptIn(false)
        assertFalse(bridge.optIn())
        assertFalse(Store.shiftActive(app))
        assertEquals(TrackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun `boot re-arms beat, fence and service, only for an enrolled device on duty`() {
        Store.setShiftActive(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A device that is on duty but not enrolled arms nothing at boot.
        assertFalse(Host.enqueued("haazri_beat"))
        assertNull(startedService())

        enrol()
        Host.grantAll()
        Store.saveSite(app, 12.97, 77.59, 150f)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(Host.enqueued("haazri_beat"))
        assertTrue(Host.enqueued("haazri_beat_now"))
        assertEquals(TrackService::class.java.name, startedService())
    }

    @Test fun `the beat reply drives the shift, the site and the kill switch`() {
        enrol()
        Host.grantAll()
        backend.onShift = true
        backend.site = JSONObject().put("lat", 12.97).put("lng", 77.59).put("radius", 150)
        assertEquals(true, Beat.sendNow(app, null, false))
        assertEquals(Store.Site(12.97, 77.59, 150f), Store.site(app))
        assertTrue(Store.shiftActive(app))
        assertEquals(TrackService::class.java.name, startedService())

        // A moved site is saved and fenced again.
        backend.site = JSONObject().put("lat", 12.98).put("lng", 77.59)
        Beat.sendNow(app, null, false)
        // This reply has no radius, so the saved site gets 100 m.
        assertEquals(Store.Site(12.98, 77.59, 100f), Store.site(app))

        // Off shift within 5 minutes of the start keeps the shift; later it is torn down.
        backend.onShift = false
        assertEquals(false, Beat.sendNow(app, null, false))
        assertTrue(Store.shiftActive(app))
        // Writes the stored value directly to put the shift start 301 s in the past, one second
        // beyond the 300 s grace.
        app.getSharedPreferences("haazri_state", 0).edit().putLong("shiftAt", System.currentTimeMillis() - 301_000L).commit()
        Beat.sendNow(app, null, false)
        assertFalse(Store.shiftActive(app))
        assertNotNull(shadowOf(app).nextStoppedService)

        // The kill switch stops tracking and drops the trail.
        TrailBuffer.add(app, Host.location(12.97, 77.59, 1000L))
        backend.live = false
        Beat.sendNow(app, null, true)
        assertEquals(0, TrailBuffer.size(app))
        assertEquals(false, Store.serverLive(app))
        // The last beat still carried the one trail point that the kill switch then dropped.
        assertEquals(1, backend.bodies("/api/hz/beat").last().getJSONArray("pts").length())
    }

    @Test fun `a refused beat keeps the trail and returns null`() {
        enrol()
        backend.secret = "another"
        TrailBuffer.add(app, Host.location(12.97, 77.59, 1000L))
        // A wrong secret makes the backend refuse, and sendNow marks that refusal with null rather
        // than true or false.
        assertNull(Beat.sendNow(app, null, true))
        assertEquals(1, TrailBuffer.size(app))
    }

    @Test fun `Api retries only where no answer came, 408, 429 and 5xx`() {
        // The first post reaches the running backend and is discarded. After stop, the second post
        // gets no answer and returns code 0.
        val down = Api.post("/api/hz/beat", JSONObject()).let { backend.stop(); Api.post("/api/hz/beat", JSONObject()) }
        assertFalse(down.ok)
        assertTrue(Api.retryable(down))
        for (code in listOf(408, 429, 500, 503)) assertTrue(Api.retryable(Api.Response(code, "")))
        for (code in listOf(400, 401, 404)) assertFalse(Api.retryable(Api.Response(code, "")))
    }
}
