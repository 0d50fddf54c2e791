/*
 * Posts queued telemetry events to the backend from a network-gated WorkManager job. Each run
 * posts a snapshot of the queue along with the device credentials. Only after the server accepts
 * the post does it remove that many events from the front of the queue. kick enqueues this worker
 * as unique work.
 */
package com.quamera.haazri.telemetry

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.quamera.haazri.Store
import com.quamera.haazri.net.Api
import org.json.JSONObject

/** Drains the telemetry [EventQueue] to the backend. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        if (!Store.isEnrolled(app)) return Result.success()

        // This reads without removing, so a failed post leaves every event queued.
        val batch = EventQueue.drainSnapshot(app)
        if (batch.length() == 0) return Result.success()

        val body = JSONObject()
            .put("deviceId", Store.deviceId(app))
            .put("secret", Store.secret(app))
            .put("events", batch)

        val resp = Api.post("/api/hz/deviceState", body)
        return when {
            resp.ok -> {
                // Removes only the count that was sent, so events queued during the post survive:
                // for example, a 5-event snapshot against a queue that has grown to 7 leaves 2.
                EventQueue.removeFirst(app, batch.length())
                Result.success()
            }
            // A non-retryable failure still reports success, and its events stay queued for a
            // later run.
            Api.retryable(resp) -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        private const val NAME = "haazri_telemetry_sync"

        /** One-shot drain, network-gated. */
        fun kick(ctx: Context) {
            val req = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // APPEND_OR_REPLACE chains this run after any pending one rather than dropping it.
            WorkManager.getInstance(ctx.applicationContext)
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, req)
        }
    }
}
