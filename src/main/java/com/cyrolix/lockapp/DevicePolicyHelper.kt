/*
 * Tells whether this app's package is the device owner, asking DevicePolicyManager on each call.
 */
package com.cyrolix.lockapp

import android.app.admin.DevicePolicyManager
import android.content.Context

class DevicePolicyHelper(private val context: Context) {
    fun isDeviceOwner(): Boolean = context.getSystemService(DevicePolicyManager::class.java)
        .isDeviceOwnerApp(context.packageName)
}
