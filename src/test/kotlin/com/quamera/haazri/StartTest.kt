/*
 * Checks the app's first contact with the page. The launch must load the configured URL with
 * JavaScript on and the bridge attached, create the four notification channels, and keep only
 * in-scope pages inside the WebView. Enrolment must be saved and cleared through the bridge, and
 * permissions must be asked in a fixed order.
 */
package com.quamera.haazri

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    /**
     * A fixed main-frame GET with a gesture, built only so the WebViewClient can be asked about
     * one URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun `launcher opens the web app with the bridge and the channels`() {
        val activity = Host.launch()
        val web = shadowOf(activity.web)
        assertEquals(BuildConfig.WEB_URL, web.lastLoadedUrl)
        assertTrue(activity.web.settings.javaScriptEnabled)
        assertTrue(web.getJavascriptInterface(HostActivity.JS_NAME) is NativeBridge)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(setOf("haazri_locate", "haazri_zone", "haazri_alert", "haazri_owner"), nm.notificationChannels.map { it.id }.toSet())
        // A page in scope stays in the WebView; another goes to the browser.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(activity.web, request(BuildConfig.WEB_SCOPE + "shift.html")))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(activity.web, request("https://elsewhere.example/")))
        // The out-of-scope URL must have been handed to a started activity as the intent's data.
        assertEquals("https://elsewhere.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun `enrolment through the bridge`() {
        val bridge = Host.bridge(Host.launch())
        // The device id is expected to stay the same across calls.
        assertEquals(bridge.deviceId(), bridge.deviceId())
        bridge.clearEnrolment()
        assertFalse(bridge.isEnrolled())
        // The employee id here is two spaces and is expected to be stored as none, while the
        // secret is kept as given.
        bridge.saveEnrolment("s3cret", "shop-1", "  ")
        assertTrue(bridge.isEnrolled())
        assertEquals("s3cret", Store.secret(app))
        assertNull(Store.empId(app))
        bridge.clearEnrolment()
        assertFalse(bridge.isEnrolled())
    }

    @Test fun `permission prompts ask location, then background location, and notifications`() {
        val activity = Host.launch()
        val bridge = Host.bridge(activity)
        bridge.requestPermissions()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        // Only fine location is granted, and both results are passed as 0, which is
        // PERMISSION_GRANTED. Background location must then be asked in a request of its own.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Notifications are asked in a separate request, started by their own bridge call.
        bridge.askNotifications()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
