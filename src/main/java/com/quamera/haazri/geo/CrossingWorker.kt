package com.quamera.haazri.geo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Delivers queued crossings; retried with exponential backoff until the queue drains. */
class CrossingWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Any thrown error becomes a retry. false also covers an in-flight drain elsewhere and a
        // retryable send failure.
        val ok = try { CrossingQueue.flush(applicationContext) } catch (_: Throwable) { false }
        return if (ok) Result.success() else Result.retry()
    }
}
