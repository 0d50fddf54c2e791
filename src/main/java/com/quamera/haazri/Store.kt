package com.quamera.haazri

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * App state. The enrolment secret lives in encrypted prefs backed by a
 * Keystore-held master key; everything else lives in plain prefs.
 *
 * Every secure read/write is wrapped; if the keystore is unusable we fall back
 * to `null` instead of throwing.
 */
object Store {

    private const val PLAIN = "haazri_state"
    private const val SECURE = "haazri_secure"

    @Volatile private var securePrefs: SharedPreferences? = null
    private val secureLock = Any()

    /** Lazily build the encrypted container, guarded so only one thread builds it. */
    private fun secure(ctx: Context): SharedPreferences? {
        // Fast path without the lock. securePrefs is @Volatile, so an instance built by one thread
        // is visible to the others.
        securePrefs?.let { return it }
        synchronized(secureLock) {
            // Check again under the lock, because another thread may have built the container
            // while this one waited.
            securePrefs?.let { return it }
            return try {
                val app = ctx.applicationContext
                val master = MasterKey.Builder(app)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    app, SECURE, master,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                ).also { securePrefs = it }
            } catch (t: Throwable) {
                // A failed build is not cached, so the next call tries to build it again.
                null // degrade safely, never throw to the caller
            }
        }
    }

    private fun plain(ctx: Context) =
        ctx.getSharedPreferences(PLAIN, Context.MODE_PRIVATE)

    /** Stable per-install id (a random UUID without dashes). */
    fun deviceId(ctx: Context): String {
        val p = plain(ctx)
        return p.getString("deviceId", null) ?: UUID.randomUUID().toString()
            .replace("-", "")
            .also { p.edit().putString("deviceId", it).apply() }
    }

    fun saveEnrolment(ctx: Context, secret: String, shopId: String, empId: String?) {
        // If the encrypted container can't be built, the secret is dropped but "enrolled" is still
        // set. isEnrolled() then stays false because it also needs the secret.
        runCatching { secure(ctx)?.edit()?.putString("secret", secret)?.apply() }
        plain(ctx).edit()
            .putString("shopId", shopId)
            .putString("empId", empId.orEmpty())
            .putBoolean("enrolled", true)
            .apply()
    }

    fun secret(ctx: Context): String? = runCatching { secure(ctx)?.getString("secret", null) }
        .getOrNull()

    fun shopId(ctx: Context): String? = plain(ctx).getString("shopId", null)?.takeIf { it.isNotBlank() }
    fun empId(ctx: Context): String?  = plain(ctx).getString("empId", null)?.takeIf { it.isNotBlank() }

    /**
     * Both the flag and a readable secret are required, so an unusable keystore counts as not
     * enrolled.
     */
    fun isEnrolled(ctx: Context): Boolean =
        plain(ctx).getBoolean("enrolled", false) && secret(ctx) != null

    /** Full unenrol: wipe the secret and the enrolment state. */
    fun clearEnrolment(ctx: Context) {
        runCatching { secure(ctx)?.edit()?.remove("secret")?.apply() }
        plain(ctx).edit().remove("shopId").remove("empId").putBoolean("enrolled", false).apply()
    }

    // ---- state the UI exposes ----
    fun setOptIn(ctx: Context, on: Boolean) = plain(ctx).edit().putBoolean("optIn", on).apply()
    fun optIn(ctx: Context): Boolean = plain(ctx).getBoolean("optIn", false)

    /** Whether a shift geofence is currently registered. */
    fun setShiftActive(ctx: Context, on: Boolean) {
        // Read before writing so that only an off-to-on change stamps shiftAt. Re-arming an active
        // shift keeps the original start time.
        val wasOn = shiftActive(ctx)
        val e = plain(ctx).edit().putBoolean("shiftActive", on)
        // Record when the shift started.
        if (on && !wasOn) e.putLong("shiftAt", System.currentTimeMillis())
        e.apply()
    }
    /**
     * 0 means no shift has started yet.
     */
    fun shiftAt(ctx: Context): Long = plain(ctx).getLong("shiftAt", 0L)
    fun shiftActive(ctx: Context): Boolean = plain(ctx).getBoolean("shiftActive", false)

    fun setFcmToken(ctx: Context, t: String) = plain(ctx).edit().putString("fcm", t).apply()
    fun fcmToken(ctx: Context): String? = plain(ctx).getString("fcm", null)

    /** The one configured site. A non-positive radius keeps the stored one. */
    fun saveSite(ctx: Context, lat: Double, lng: Double, radiusM: Float = -1f) {
        val e = plain(ctx).edit()
            .putString("siteLat", lat.toString())
            .putString("siteLng", lng.toString())
        // For example, saveSite(ctx, lat, lng) with the default -1 leaves the earlier radius in
        // place.
        if (radiusM > 0f) e.putFloat("siteRadius", radiusM)
        e.apply()
    }
    data class Site(val lat: Double, val lng: Double, val radius: Float)
    /** Null = not set. */
    fun site(ctx: Context): Site? {
        val p = plain(ctx)
        /**
         * Missing or unparseable coordinates mean no site.
         */
        val lat = p.getString("siteLat", null)?.toDoubleOrNull() ?: return null
        val lng = p.getString("siteLng", null)?.toDoubleOrNull() ?: return null
        /**
         * 200 m applies only when no radius was ever saved.
         */
        return Site(lat, lng, p.getFloat("siteRadius", BuildConfig.GEOFENCE_RADIUS_M))
    }

    fun setTrackingOn(ctx: Context, on: Boolean) = plain(ctx).edit().putBoolean("trackingOn", on).apply()
    fun trackingOn(ctx: Context): Boolean = plain(ctx).getBoolean("trackingOn", false)

    /** Whether the vendor autostart prompt has been handled. */
    fun setAutostartDone(ctx: Context, on: Boolean) = plain(ctx).edit().putBoolean("autostartDone", on).apply()
    fun autostartDone(ctx: Context): Boolean = plain(ctx).getBoolean("autostartDone", false)

    /**
     * Whether the server last accepted this device. null = not known yet.
     */
    fun serverLive(ctx: Context): Boolean? =
        when (plain(ctx).getInt("serverLive", -1)) { 0 -> false; 1 -> true; else -> null }
    /**
     * Only 1 or 0 is ever written, so the -1 read default keeps meaning "not known".
     */
    fun setServerLive(ctx: Context, on: Boolean) =
        plain(ctx).edit().putInt("serverLive", if (on) 1 else 0).apply()
}
