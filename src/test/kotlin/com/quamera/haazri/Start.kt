/*
 * Runs the app by hand rather than asserting anything. It configures the local backend from system
 * properties, makes the simulated device online with 80% battery, launches the host activity and
 * prints what came up. It then runs each call from -Dcalls in turn. After every call it idles the
 * main looper and calls Host.services(), so posted work has run before the result, any new
 * permission prompt and any activity the app opened are printed. Bridge calls are matched by
 * reflection on NativeBridge, and host.* calls go to host(), which wraps the Host helpers.
 */
package com.quamera.haazri

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import com.google.android.gms.location.Geofence
import com.google.firebase.messaging.RemoteMessage
import com.quamera.haazri.geo.CrossingQueue
import com.quamera.haazri.track.BootReceiver
import com.quamera.haazri.track.TrackService
import com.quamera.haazri.track.TrailBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app's start in its host, Robolectric (the README gives the command): the backend stand-in
 * comes up with the settings -Dbackend.live, -Dbackend.onShift and -Dbackend.site=lat,lng,radius;
 * Android creates the Application and launches HostActivity; what came up is printed. Then the
 * calls in -Dcalls (separated by ';') are made as the page would make them on the bridge, or as
 * the host would with host.*: grant(), wait(seconds), fix(lat,lng), gps(on), network(on),
 * exit(lat,lng), enter(lat,lng), token(t), push({data}), boot(), state(), notices().
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app get() = Host.app

    @Test fun start() {
        val backend = Host.backend().apply {
            live = System.getProperty("backend.live", "true").toBoolean()
            onShift = System.getProperty("backend.onShift", "false").toBoolean()
            // The property must hold at least three comma-separated numbers, since the
            // destructuring throws with fewer; a missing property leaves site null. For example,
            // 12.97,77.59,150 gives {lat:12.97, lng:77.59, radius:150}.
            site = System.getProperty("backend.site")?.split(',')?.map { it.trim().toDouble() }
                ?.let { (lat, lng, r) -> JSONObject().put("lat", lat).put("lng", lng).put("radius", r) }
        }
        println("backend stand-in at ${backend.url}: live=${backend.live} onShift=${backend.onShift} site=${backend.site}")
        // The device is online, so network-gated work may run.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })

        // Fixes the battery capacity at 80 so any capacity reading during the run gets a definite
        // value.
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)

        val activity = Host.launch()
        val bridge = Host.bridge(activity)
        println("${app.javaClass.simpleName} created; ${activity.javaClass.simpleName} loaded ${shadowOf(activity.web).lastLoadedUrl}")
        println("bridge: window.${HostActivity.JS_NAME} -> ${bridge.javaClass.name}")
        for (ch in (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels) {
            println("channel ${ch.id}: ${ch.name} (importance ${ch.importance})")
        }

        // Holds the last permission request already printed, compared by identity, because
        // lastRequestedPermission keeps returning the same request after later calls that ask
        // nothing new.
        var prompt: Any? = null
        for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = call.substringBefore('(').trim()
            // Wraps the text between the first '(' and the last ')' in brackets. fix(12.97,77.59)
            // gives [12.97,77.59], push({...}) gives a one-object array, and a name with no
            // parentheses gives [].
            val args = JSONArray("[" + call.substringAfter('(', "").substringBeforeLast(')') + "]")
            val result = if (name.startsWith("host.")) host(name.removePrefix("host."), args) else call(bridge, name, args)
            // Lets the main-thread work the call posted run, then calls Host.services(), before
            // anything about the call is printed.
            shadowOf(Looper.getMainLooper()).idle()
            Host.services()
            // Calls returning null or Unit print only the call itself.
            println("> $call" + if (result == null || result == Unit) "" else " = $result")
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== prompt }?.let {
                prompt = it
                println("  prompt: ${it.requestedPermissions.joinToString()}")
            }
            // nextStartedActivity removes one started intent per read and gives null when none are
            // left, so the sequence prints every activity opened since the last call and then
            // stops.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  opened: $it") }
        }
        backend.stop()
    }

    private fun call(bridge: NativeBridge, name: String, args: JSONArray): Any? {
        // Takes the first public NativeBridge method whose name and parameter count match, so
        // overloads with the same count are not told apart; no match throws
        // NoSuchElementException.
        val m = NativeBridge::class.java.methods.first { it.name == name && it.parameterCount == args.length() }
        // Only double and boolean parameters are converted by type; every other parameter gets the
        // argument read as a string, or null for a JSON null, so saveEnrolment("s","shop-1",null)
        // passes null as its last argument.
        val values = m.parameterTypes.mapIndexed<Class<*>, Any?> { i, type ->
            when (type) {
                Double::class.javaPrimitiveType -> args.getDouble(i)
                Boolean::class.javaPrimitiveType -> args.getBoolean(i)
                else -> if (args.isNull(i)) null else args.getString(i)
            }
        }
        // An exception thrown inside the bridge method surfaces wrapped in
        // InvocationTargetException and ends the run.
        return m.invoke(bridge, *values.toTypedArray())
    }

    /**
     * Unknown action names throw IllegalStateException through error().
     */
    private fun host(name: String, a: JSONArray): Any? = when (name) {
        "grant" -> Host.grantAll()
        "wait" -> {
            // The argument is in seconds and defaults to 1, so wait(2.5) loops for 2500 ms of real
            // time. It idles the looper and runs services every 50 ms, so replies from the
            // backend's own threads can arrive and be handled.
            val until = System.currentTimeMillis() + (a.optDouble(0, 1.0) * 1000).toLong()
            while (System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Host.services()
                Thread.sleep(50)
            }
        }
        "fix" -> Host.fix(a.getDouble(0), a.getDouble(1))
        "gps" -> Host.locationSwitch(a.getBoolean(0))
        "network" -> Host.network(a.getBoolean(0))
        "exit", "enter" -> Host.crossing(
            if (name == "exit") Geofence.GEOFENCE_TRANSITION_EXIT else Geofence.GEOFENCE_TRANSITION_ENTER,
            Host.location(a.getDouble(0), a.getDouble(1), System.currentTimeMillis()),
        )
        "token" -> Robolectric.setupService(PushService::class.java).onNewToken(a.getString(0))
        "push" -> Robolectric.setupService(PushService::class.java).onMessageReceived(
            RemoteMessage.Builder("owner@fcm.googleapis.com").apply {
                // Each key of the one object argument becomes one data entry of the message.
                val data = a.getJSONObject(0)
                for (k in data.keys()) addData(k, data.getString(k))
            }.build()
        )
        "boot" -> BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        "state" -> "site=${Store.site(app)} shiftActive=${Store.shiftActive(app)} tracking=${TrackService.running} " +
            "trail=${TrailBuffer.size(app)} crossings=${CrossingQueue.size(app)} fcm=${Store.fcmToken(app)}"
        "notices" -> shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .map { "${it.channelId}: ${it.extras.getCharSequence("android.title")}" }
        else -> error("no host action $name")
    }
}
