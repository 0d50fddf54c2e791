/*
 * Walks Health.status through NativeBridge from nothing granted to OK, clearing one blocker per
 * step. It then checks that the fix calls open the expected screens and that a beat's perm object
 * reports the same checks. The second test forces a listed vendor brand to bring in the autostart
 * step.
 */
package com.quamera.haazri

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.quamera.haazri.track.Beat
import com.quamera.haazri.track.Health
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class HealthTest : AppTest() {

    @Test fun `trackingStatus walks to OK, the fixes open their screens, beats carry the same checks`() {
        val activity = Host.launch()
        val bridge = Host.bridge(activity)
        val steps = mutableListOf(bridge.trackingStatus())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        steps += bridge.trackingStatus()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        Host.locationSwitch(false)
        steps += bridge.trackingStatus()
        Host.locationSwitch(true)
        steps += bridge.trackingStatus()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        steps += bridge.trackingStatus()
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        steps += bridge.trackingStatus()
        // Each grant clears exactly one blocker, so the list follows status order. AUTOSTART is
        // absent because the default test brand has no entry.
        assertEquals(listOf("NO_LOCATION", "NO_BACKGROUND_LOCATION", "LOCATION_OFF", "NOTIFICATIONS_OFF", "BATTERY_OPTIMISED", "OK"), steps)

        bridge.fixBattery()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            // The first intent opens, so the fallback to the optimisation list is never reached.
            assertEquals("package:" + app.packageName, it.dataString)
        }
        bridge.openAppSettings()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        enrol()
        Beat.sendNow(app, null, false)
        val perm = backend.bodies("/api/hz/beat").single().getJSONObject("perm")
        // The beat is compared with the live checks rather than constants, so it must agree with
        // Health whatever the environment's defaults are.
        assertEquals(
            listOf(Health.hasFine(app), Health.hasBackground(app), Health.hasNotifications(app), Health.batteryOk(app), Health.gpsOn(app)),
            listOf("fine", "bg", "notif", "battery", "gps").map { perm.getBoolean(it) },
        )
    }

    @Test fun `a vendor brand waits for its autostart step, which opens the vendor screen`() {
        Host.grantAll()
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        val activity = Host.launch()
        val bridge = Host.bridge(activity)
        bridge.openAutostart()
        // The default test brand has no vendor screen, so the app details screen opens.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Build.BRAND is a static field; reflection changes it for this JVM, and the finally block
        // puts back the brand the other tests expect.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "Xiaomi")
        try {
            assertEquals("AUTOSTART", bridge.trackingStatus())
            bridge.openAutostart()
            // The mixed-case brand lowercases to a key in Health's map, so that vendor's screen
            // opens.
            assertEquals("com.miui.securitycenter", shadowOf(activity).nextStartedActivity.component!!.packageName)
            bridge.setAutostartDone(true)
            assertEquals("OK", bridge.trackingStatus())
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "robolectric")
        }
    }
}
