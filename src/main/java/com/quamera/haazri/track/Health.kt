/*
 * Tells whether continuous tracking can work on this device and opens the settings screens that
 * fix each gap. status checks the blockers in a fixed order and reports the first one it finds, so
 * the page can walk the user through them one at a time. Each fixer starts an activity and falls
 * back to a more general screen when the specific one cannot open.
 */
package com.quamera.haazri.track

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.quamera.haazri.Store

/** What stands between the device and continuous tracking, and the screens that fix it. */
object Health {

    /** The verdict for the page: the first thing that stops tracking, or OK. */
    enum class Status { NO_LOCATION, NO_BACKGROUND_LOCATION, LOCATION_OFF, NOTIFICATIONS_OFF, BATTERY_OPTIMISED, AUTOSTART, OK }

    /**
     * These are vendor autostart screens, each shared by the brands that use the same system app.
     * In the map below, seven brand keys point to four screens, and a brand that is not listed
     * skips the AUTOSTART step.
     */
    private val MIUI = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    private val COLOR_OS = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
    private val EMUI = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")

    /** Vendors whose own autostart screen must allow the app, by lower-case brand. */
    private val AUTOSTART = mapOf(
        "xiaomi" to MIUI, "redmi" to MIUI,
        "oppo" to COLOR_OS, "realme" to COLOR_OS,
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        "huawei" to EMUI, "honor" to EMUI,
    )

    private fun granted(ctx: Context, permission: String) =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    fun hasFine(ctx: Context): Boolean = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Below API 29, background access comes with fine location. */
    fun hasBackground(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT < 29) hasFine(ctx) else granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /**
     * This needs both the runtime grant, which exists only from API 33, and the user's per-app
     * notification switch.
     */
    fun hasNotifications(ctx: Context): Boolean =
        (Build.VERSION.SDK_INT < 33 || granted(ctx, Manifest.permission.POST_NOTIFICATIONS)) &&
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /** The app is exempt from battery optimisation. */
    fun batteryOk(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

    /** The location switch is on. */
    fun gpsOn(ctx: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    fun batteryPercent(ctx: Context): Int =
        (ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    fun brand(): String = Build.BRAND

    /**
     * The brand is lowercased first, so a mixed-case brand still matches its lower-case key.
     */
    private fun autostartScreen(): ComponentName? = AUTOSTART[Build.BRAND.lowercase()]

    /**
     * Order matters. If fine location is granted but background is not, the answer is
     * NO_BACKGROUND_LOCATION even when the location switch is also off. AUTOSTART comes last and
     * applies only to listed brands whose step Store.autostartDone does not yet record.
     */
    fun status(ctx: Context): Status = when {
        !hasFine(ctx) -> Status.NO_LOCATION
        !hasBackground(ctx) -> Status.NO_BACKGROUND_LOCATION
        !gpsOn(ctx) -> Status.LOCATION_OFF
        !hasNotifications(ctx) -> Status.NOTIFICATIONS_OFF
        !batteryOk(ctx) -> Status.BATTERY_OPTIMISED
        autostartScreen() != null && !Store.autostartDone(ctx) -> Status.AUTOSTART
        else -> Status.OK
    }

    /**
     * Returns false when startActivity throws, for example when no activity matches the intent,
     * and callers use that to try a fallback.
     */
    private fun open(ctx: Context, intent: Intent): Boolean = runCatching { ctx.startActivity(intent) }.isSuccess

    private fun packageUri(ctx: Context) = Uri.parse("package:" + ctx.packageName)

    /** Asks to exempt this package; where that screen is missing, opens the optimisation list. */
    fun fixBattery(ctx: Context) {
        if (!open(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(ctx)))) {
            open(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    fun openAppSettings(ctx: Context) {
        open(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(ctx)))
    }

    /** The vendor's autostart screen where the brand has one, else this app's details screen. */
    fun openAutostart(ctx: Context) {
        val screen = autostartScreen()
        // The details screen is also used when the brand has a screen in the map but that screen
        // cannot be started.
        if (screen == null || !open(ctx, Intent().setComponent(screen))) openAppSettings(ctx)
    }
}
