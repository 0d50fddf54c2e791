/*
 * Runs once per process: it registers the app's four notification channels and then calls
 * Product.settle, and it hands WorkManager its configuration through Configuration.Provider. The
 * channels are created in onCreate so they exist before any component posts to them.
 */
package com.quamera.haazri

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

import androidx.work.Configuration

import com.quamera.haazri.track.TrackService

/**
 * Sets up once what the app needs: the notification channels the code posts to, WorkManager's
 * configuration (initialised on demand) and the product gate.
 */
class HaazriApp : Application(), Configuration.Provider {

    // The process name is given so that WorkManager schedules in a host that reports none.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        // NotificationChannel exists only from API 26, so below that notifications carry no
        // channel and nothing is created.
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            channel(nm, TrackService.CHANNEL, R.string.ch_locate, R.string.ch_locate_desc, NotificationManager.IMPORTANCE_LOW)
            channel(nm, Notices.CH_ZONE, R.string.ch_zone, R.string.ch_zone_desc, NotificationManager.IMPORTANCE_LOW)
            channel(nm, Notices.CH_ALERT, R.string.ch_alert, R.string.ch_alert_desc, NotificationManager.IMPORTANCE_DEFAULT)
            channel(nm, Notices.CH_OWNER, R.string.ch_owner, R.string.ch_owner_desc, NotificationManager.IMPORTANCE_HIGH)
        }
        Product.settle(this)
    }

    /**
     * Name and description are string resources, looked up in the current locale each time
     * onCreate runs.
     */
    private fun channel(nm: NotificationManager, id: String, name: Int, desc: Int, importance: Int) =
        nm.createNotificationChannel(
            NotificationChannel(id, getString(name), importance).apply { description = getString(desc) }
        )
}
