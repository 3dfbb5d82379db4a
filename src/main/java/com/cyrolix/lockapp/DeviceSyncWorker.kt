/*
 * Runs the periodic sync. WorkManager calls doWork, which posts the stored device id and sync
 * secret, stores any config that comes back and then records the time. schedule asks for this
 * every 15 minutes under one unique name.
 */
package com.cyrolix.lockapp

import android.content.Context
import androidx.work.*
import java.util.concurrent.TimeUnit

/** Sends the device id and sync secret, and applies the config that comes back. */
class DeviceSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val configStore = DeviceConfigStore(applicationContext)
        // With no stored secret the work fails at once and nothing is sent.
        val syncSecret = configStore.getSyncSecret() ?: return Result.failure()
        ApiClient.syncDevice(DeviceIdentity(applicationContext).getDeviceId(), syncSecret)
            .config?.let { configStore.apply(it) }
        configStore.setLastSyncMillis(System.currentTimeMillis())
        return Result.success()
    }

    companion object {
        /**
         * KEEP leaves an already scheduled sync as it is when this is called again.
         */
        fun schedule(context: Context) = WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "device_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<DeviceSyncWorker>(15, TimeUnit.MINUTES).build()
        )
    }
}
