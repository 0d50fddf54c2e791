/*
 * Shows the web app full-screen in a WebView whose page can call NativeBridge, and runs the
 * permission prompts the bridge asks for. Location is asked in two rounds: foreground first, then
 * background once the first round is granted. onRequestPermissionsResult chains from the first
 * round to the second. Links outside the web scope go to other apps.
 */
package com.quamera.haazri

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.quamera.haazri.track.Health

/** Hosts the web app in a WebView and hands it [NativeBridge]. */
class HostActivity : Activity() {

    /**
     * Anyone can read it, and the tests fetch the bridge through it, but it is set only here in
     * onCreate.
     */
    lateinit var web: WebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // The bridge is registered before loadUrl so it is already there on the first page load.
        web.addJavascriptInterface(NativeBridge(this), JS_NAME)
        web.webViewClient = object : WebViewClient() {
            // Pages outside the app's scope open in the browser, never inside the bridge's WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // This is a plain prefix match, and returning false lets the WebView load the URL
                // itself.
                if (request.url.toString().startsWith(BuildConfig.WEB_SCOPE)) return false
                // If no app can handle the URL, the exception is swallowed and the link does
                // nothing. Returning true keeps the WebView on its current page.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                return true
            }
        }
        setContentView(web)
        web.loadUrl(BuildConfig.WEB_URL)
    }

    /** Location first; background location (API 29+) only once fine location is granted. */
    fun ensureWorkplacePermissions() {
        if (!Health.hasFine(this)) {
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQ_LOCATION,
            )
        } else if (!Health.hasBackground(this)) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQ_BACKGROUND)
        }
    }

    fun askNotifications() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the foreground location result is acted on, and a grant here moves on to the
        // background request. Results for the background and notification requests change nothing.
        if (requestCode == REQ_LOCATION && Health.hasFine(this)) ensureWorkplacePermissions()
    }

    companion object {
        /** The name the page calls the bridge by. */
        const val JS_NAME = "NativeBridge"
        private const val REQ_LOCATION = 1
        private const val REQ_BACKGROUND = 2
        private const val REQ_NOTIFICATIONS = 3
    }
}
