/*
 * Runs as a location-type foreground service for as long as tracking is wanted, taking GPS fixes
 * on the main looper. Each fix goes into TrailBuffer, and a beat goes out at most once every five
 * minutes of wall-clock time. The companion's running flag and Store.setTrackingOn follow the
 * service's life: they are set in onCreate and cleared in onDestroy. start checks
 * Product.mayTrack, but stop does not.
 */
package com.quamera.haazri.track

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.quamera.haazri.Notices
import com.quamera.haazri.Product
import com.quamera.haazri.R
import com.quamera.haazri.Store

/**
 * Foreground location service for a shift: GPS fixes go into [TrailBuffer] and up with a beat
 * at most every [BEAT_EVERY_MS]; the location switch going off or on shows or clears the GPS notice.
 */
class TrackService : Service(), LocationListener {

    /**
     * This starts at 0, so the first fix after creation always sends a beat.
     */
    private var beatAt = 0L

    override fun onCreate() {
        super.onCreate()
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_locate)
            .setContentTitle(getString(R.string.locate_title))
            .setContentText(getString(R.string.locate_text))
            .setOngoing(true)
            .build()
        // A service started through startForegroundService has to call startForeground promptly,
        // so this comes before the rest of onCreate.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        running = true
        Store.setTrackingOn(this, true)
        // Without the location permission there are no fixes; the beats still go from the worker.
        runCatching {
            (getSystemService(LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, FIX_EVERY_MS, 0f, this, Looper.getMainLooper())
        }
    }

    /**
     * Sticky means that if the system kills the process, it recreates the service, and onCreate
     * asks for location updates again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onLocationChanged(location: Location) {
        TrailBuffer.add(this, location)
        val now = System.currentTimeMillis()
        // With a fix every 30 s, a beat goes out on the first fix and then on the fix 300 s later,
        // so on every tenth fix.
        if (now - beatAt >= BEAT_EVERY_MS) {
            beatAt = now
            Beat.send(applicationContext, location, tracking = true)
        }
    }

    override fun onProviderDisabled(provider: String) { Notices.gpsOff(this) }

    override fun onProviderEnabled(provider: String) { Notices.gpsBack(this) }

    override fun onDestroy() {
        runCatching { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this) }
        running = false
        Store.setTrackingOn(this, false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "haazri_locate"
        private const val NOTIFICATION_ID = 5100
        private const val FIX_EVERY_MS = 30_000L
        private const val BEAT_EVERY_MS = 5 * 60_000L

        /**
         * It is volatile so that reads from other threads see the latest value set on the main
         * thread.
         */
        @Volatile var running = false
            private set

        /** Nothing starts while [Product.mayTrack] is false. [foreground] starts it from the background. */
        fun start(ctx: Context, foreground: Boolean = false) {
            if (!Product.mayTrack(ctx)) return
            val i = Intent(ctx, TrackService::class.java)
            if (foreground) ContextCompat.startForegroundService(ctx, i) else ctx.startService(i)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TrackService::class.java))
        }
    }
}
