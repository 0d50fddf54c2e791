/*
 * AppTest gives every Robolectric test a fresh backend, a synchronous test WorkManager and cleanup
 * afterwards. Host plays the system around the app: permission grants and settings, GPS fixes, the
 * network, geofence broadcasts and the service lifecycle. It also drives WorkManager work to
 * completion. Tests act through these helpers, then read what the backend received.
 */
package com.quamera.haazri

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.Geofence
import com.quamera.haazri.net.Api
import com.quamera.haazri.telemetry.ConnectivityWatcher
import com.quamera.haazri.track.TrackService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import stubs.AndroidKeyStoreStandIn
import stubs.Backend

/** Each test: the keystore and backend stand-ins, the test WorkManager, and a clean host after. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = Host.app
    lateinit var backend: Backend

    @Before fun host() {
        backend = Host.backend()
        Host.testWorkManager()
    }

    @After fun clean() {
        Host.reset()
        backend.stop()
    }

    /** Enrolled and on duty, as the page leaves a worker. */
    fun enrol() {
        Store.saveEnrolment(app, "s3cret", "shop-1", null)
        Store.setOptIn(app, true)
    }
}

/** Plays the parts of Android, Play services and the user around the app under Robolectric. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Installs the keystore stand-in and starts the backend stand-in with Api pointed at it. */
    fun backend(): Backend {
        AndroidKeyStoreStandIn.install()
        // Sets the property that Api.post reads, so every request from here on goes to this
        // backend's url.
        return Backend().start().also { System.setProperty(Api.BASE_PROPERTY, it.url) }
    }

    /** The test WorkManager: work runs when [runWork] says its constraints are met. */
    fun testWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** Launches HostActivity from the launcher, as Android does. */
    fun launch(): HostActivity =
        Robolectric.buildActivity(HostActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get()

    fun bridge(activity: HostActivity): NativeBridge =
        shadowOf(activity.web).getJavascriptInterface(HostActivity.JS_NAME) as NativeBridge

    /** The user allows every prompt. */
    fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
    )

    /** Runs the work enqueued under a unique name, and what it unblocks, each until its run ends. */
    fun runWork(name: String) {
        val wm = WorkManager.getInstance(app)
        // Holds the ids already driven. A retried work returns to ENQUEUED under the same id, and
        // this set stops the loop from driving it again.
        val ran = mutableSetOf<java.util.UUID>()
        while (true) {
            // Each pass takes new enqueued work under the name, such as work added by the previous
            // run. The loop ends when none is left.
            val next = wm.getWorkInfosForUniqueWork(name).get()
                .firstOrNull { it.state == WorkInfo.State.ENQUEUED && it.id !in ran } ?: break
            ran += next.id
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(next.id)
            // The run is done when it has finished, or when it is back in ENQUEUED after at least
            // one attempt, as happens on a retry.
            awaitTrue { wm.getWorkInfoById(next.id).get()!!.let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
        }
    }

    fun enqueued(name: String): Boolean =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED }

    fun awaitTrue(what: () -> Boolean) {
        // Fails with "timed out" after 10 s of polling every 20 ms. Each poll first idles the main
        // looper so that posted broadcasts and callbacks can run.
        val until = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The one TrackService this host has created, or null while none is running.
     */
    private var service: ServiceController<TrackService>? = null

    /** Ends what a test left running in this JVM's statics. */
    fun reset() {
        service?.destroy()
        service = null
        // Unregisters the watcher's callback, since start returns early while a callback is still
        // held.
        ConnectivityWatcher.stop(app)
    }

    /** Creates and destroys TrackService as the system does for the app's start and stop requests. */
    fun services(): TrackService? {
        val shadow = shadowOf(app)
        while (true) {
            val i = shadow.nextStartedService ?: break
            // Later starts create nothing more while a service exists, since the system keeps one
            // instance per service.
            if (service == null) service = Robolectric.buildService(TrackService::class.java, i).create().startCommand(0, 1)
        }
        // Any stop request destroys the current service. Further stops find none and change
        // nothing.
        while (shadow.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        return service?.get()
    }

    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The GPS hardware delivers a fix, 30 s after the last one. */
    fun fix(lat: Double, lng: Double) {
        // The clock moves first, so both the fix's time and TrackService's five-minute beat
        // spacing see 30 s pass. Ten calls therefore cover one beat interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        shadowOf(locationManager).simulateLocation(location(lat, lng, System.currentTimeMillis()))
        // TrackService listens on the main looper, so idling the looper delivers the fix.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun location(lat: Double, lng: Double, at: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 12f; time = at
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** The user switches location off or on. */
    fun locationSwitch(on: Boolean) {
        shadowOf(locationManager).setLocationEnabled(on)
        // Both are set because Health.gpsOn reads the global switch, while TrackService's provider
        // callbacks follow the GPS provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The default network is lost or comes back. */
    fun network(online: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        // Calls each registered callback directly with the active network, as the system would on
        // a change. ConnectivityWatcher's callback then queues the event and kicks a sync.
        for (cb in shadowOf(cm).networkCallbacks) if (online) cb.onAvailable(net!!) else cb.onLost(net!!)
    }

    /** Play services reports a crossing of the shift fence to the app's receiver. */
    fun crossing(transition: Int, loc: Location?, error: Int = 0) {
        // The fence's centre and 100 m radius only serve to build a parcelable Geofence. The
        // receiver acts on the transition and the triggering location.
        val fence = Geofence.Builder().setRequestId("shift").setCircularRegion(loc?.latitude ?: 0.0, loc?.longitude ?: 0.0, 100f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()
        val parcel = android.os.Parcel.obtain()
        (fence as android.os.Parcelable).writeToParcel(parcel, 0)
        val bytes = parcel.marshall().also { parcel.recycle() }
        val i = Intent(app, com.quamera.haazri.geo.GeofenceReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", transition)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
            .putExtra("com.google.android.location.intent.extra.triggering_location", loc)
        // The error extra is added only when nonzero, so the default leaves the event without an
        // error.
        if (error != 0) i.putExtra("gms_error_code", error)
        app.sendBroadcast(i)
        // Idling the main looper runs the receiver before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
