/*
 * Keeps per-device sync state in a private preferences file: the sync secret and the last sync
 * time under their own keys, and the backend's config as one JSON string that apply replaces whole
 * rather than merging. Each config getter parses that string again, so a field the latest config
 * lacks reads as null, false or 0.
 */
package com.cyrolix.lockapp

import android.content.Context
import org.json.JSONObject

/** The sync secret, the last sync time and the backend's config, in SharedPreferences. */
class DeviceConfigStore(context: Context) {
    private val prefs = context.getSharedPreferences("device_config", Context.MODE_PRIVATE)

    fun getSyncSecret(): String? = prefs.getString("sync_secret", null)

    fun setSyncSecret(secret: String) = prefs.edit().putString("sync_secret", secret).apply()

    fun apply(config: JSONObject) = prefs.edit().putString("config", config.toString()).apply()

    private fun config() = JSONObject(prefs.getString("config", "{}")!!)

    fun getUnitId(): String? = config().optString("unitId", null)

    fun getOfflineLockEnabled() = config().optBoolean("offlineLockEnabled")

    fun getMaxOfflineMillis() = config().optLong("maxOfflineMillis")

    fun getConfigVersion() = config().optInt("configVersion")

    /**
     * The contains check lets a device that never synced give null rather than 0.
     */
    fun getLastSyncMillis(): Long? =
        if (prefs.contains("last_sync_millis")) prefs.getLong("last_sync_millis", 0L) else null

    fun setLastSyncMillis(millis: Long) = prefs.edit().putLong("last_sync_millis", millis).apply()
}
