/*
 * The first call makes a random UUID and stores it, and every later call returns that stored id.
 */
package com.cyrolix.lockapp

import android.content.Context
import java.util.UUID

/** A random device id, made once and kept in SharedPreferences. */
class DeviceIdentity(context: Context) {
    private val prefs = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)

    fun getDeviceId(): String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
}
