/*
 * POSTs a JSON body to a base URL plus a path and reads the whole reply into a Response. The base
 * comes from the system property when it is set, and from the build's API_BASE otherwise.
 * retryable sorts failures into those worth another try and those that are final.
 */
package com.quamera.haazri.net

import com.quamera.haazri.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** JSON over HTTP to the backend. Never throws: a network failure is a response with code 0. */
object Api {
    /** System property that points the backend at another base URL (the local stand-in). */
    const val BASE_PROPERTY = "haazri.api"

    class Response(val code: Int, private val body: String) {
        val ok: Boolean get() = code in 200..299
        /** The reply body; an empty object when it isn't JSON. */
        fun json(): JSONObject = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
    }

    fun post(path: String, body: JSONObject): Response = try {
        val c = URL((System.getProperty(BASE_PROPERTY) ?: BuildConfig.API_BASE) + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 15_000
            c.readTimeout = 20_000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = c.responseCode
            // Codes from 400 upward come through errorStream, which may be null. In that case
            // orEmpty gives an empty body.
            val stream = if (code < 400) c.inputStream else c.errorStream
            Response(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            c.disconnect()
        }
    } catch (_: Exception) {
        Response(0, "")
    }

    /** Worth trying again: no answer, a timeout, throttling or a server error. */
    fun retryable(r: Response): Boolean = r.code == 0 || r.code == 408 || r.code == 429 || r.code >= 500
}
