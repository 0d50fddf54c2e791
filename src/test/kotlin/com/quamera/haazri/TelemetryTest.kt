/*
 * Covers telemetry from network callbacks through EventQueue and SyncWorker to the backend.
 * Starting twice must register one callback, and offline then online events must be posted in
 * order with the device id and secret and then leave the queue. Stopping must unregister the
 * callback. The file also pins what a sync returns with nothing to send, on refusal and when the
 * backend is unreachable.
 */
package com.quamera.haazri

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.quamera.haazri.telemetry.EventQueue
import com.quamera.haazri.telemetry.SyncWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TelemetryTest : AppTest() {
    /**
     * Runs doWork directly on this thread, without WorkManager scheduling, so the returned Result
     * can be compared.
     */
    private fun sync(): Result = runBlocking { TestListenableWorkerBuilder.from(app, SyncWorker::class.java).build().doWork() }

    /**
     * drainSnapshot leaves the queue in place, as the last test relies on, so this only counts
     * events.
     */
    private fun queued() = EventQueue.drainSnapshot(app).length()

    @Test fun `network changes reach the backend in order until telemetry stops`() {
        enrol()
        val bridge = Host.bridge(Host.launch())
        bridge.startTelemetry()
        bridge.startTelemetry()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        Host.network(false)
        Host.network(true)
        Host.runWork("haazri_telemetry_sync")
        val sent = backend.bodies("/api/hz/deviceState").single()
        val events = sent.getJSONArray("events")
        assertEquals(listOf("offline", "online"), (0 until events.length()).map { events.getJSONObject(it).getString("type") })
        assertEquals(Store.deviceId(app), sent.getString("deviceId"))
        assertEquals("s3cret", sent.getString("secret"))
        assertEquals(0, queued())

        bridge.stopTelemetry()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test fun `sync sends nothing unenrolled or empty, keeps the batch on failure or refusal`() {
        // Unenrolled, a sync must succeed without posting. The event is then removed, so the
        // enrolled sync finds an empty queue and the backend must have received nothing.
        EventQueue.add(app, "offline", 1L)
        assertEquals(Result.success(), sync())
        enrol()
        EventQueue.removeFirst(app, 1)
        assertEquals(Result.success(), sync())
        assertTrue(backend.received.isEmpty())

        EventQueue.add(app, "offline", 1L)
        // The backend now answers 401 for this secret; success is expected, yet the event must
        // stay queued, as the count after the next sync shows.
        backend.secret = "another"
        assertEquals(Result.success(), sync())
        // With the server stopped the post cannot connect, so retry is expected and the event is
        // still kept.
        backend.stop()
        assertEquals(Result.retry(), sync())
        assertEquals(1, queued())
    }

    @Test fun `removeFirst keeps events added after the snapshot`() {
        EventQueue.add(app, "offline", 1L)
        val batch = EventQueue.drainSnapshot(app)
        EventQueue.add(app, "online", 2L)
        // Removing the snapshot's count, here 1, drops only the offline event at 1 and keeps the
        // online event at 2 that was added after the snapshot.
        EventQueue.removeFirst(app, batch.length())
        assertEquals(2L, EventQueue.drainSnapshot(app).getJSONObject(0).getLong("at"))
        assertEquals(1, queued())
    }
}
