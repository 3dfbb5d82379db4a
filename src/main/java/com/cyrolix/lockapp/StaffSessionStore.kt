/*
 * Holds the logged-in staff member's token and username and whether this device was registered,
 * each property reading or writing its own key in a private preferences file on every access.
 * clear empties all three at once.
 */
package com.cyrolix.lockapp

import android.content.Context

/** The staff member's session, in SharedPreferences. */
class StaffSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("staff_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var username: String?
        get() = prefs.getString("username", null)
        set(value) = prefs.edit().putString("username", value).apply()

    var deviceRegistered: Boolean
        get() = prefs.getBoolean("device_registered", false)
        set(value) = prefs.edit().putBoolean("device_registered", value).apply()

    fun clear() = prefs.edit().clear().apply()
}
