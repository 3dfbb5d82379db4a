/*
 * Runs the staff-facing home screen: a staff member logs in, the device registers with the
 * backend, and the screen shows device-owner, unit, sync and offline-lock status. Login runs
 * through a dialog and then `ApiClient.login` on `lifecycleScope`, saving the token and username
 * in `StaffSessionStore`. `registerDevice` then sends the device id and FCM token, saves the
 * returned sync secret and config in `DeviceConfigStore`, and schedules `DeviceSyncWorker`.
 * `onResume` re-reads both stores to refresh every status view, so values written while the
 * activity was paused show up on return. `sessionStore` must be assigned in `onCreate` before any
 * refresh method runs.
 */
package com.cyrolix.lockapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import java.text.DateFormat
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MainActivity : AppCompatActivity() {

    /**
     * This is registered as a field initializer because `registerForActivityResult` must be called
     * before the activity starts. The callback ignores the result, so a denial changes nothing on
     * this screen.
     */
    private val requestNotificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Other classes can read this but not set it. Reading it before `onCreate` assigns it throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var sessionStore: StaffSessionStore
        private set
    private lateinit var deviceIdentity: DeviceIdentity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sessionStore = StaffSessionStore(this)
        deviceIdentity = DeviceIdentity(this)
        requestNotificationPermissionIfNeeded()

        val deviceIdText: TextView = findViewById(R.id.deviceIdText)
        deviceIdText.text = deviceIdentity.getDeviceId()

        refreshLoginButton()
    }

    override fun onResume() {
        super.onResume()
        refreshDeviceOwnerStatus()
        refreshLoginButton()
        refreshSyncStatus()
        refreshDetailVisibility()
        refreshUnitId()
    }

    private fun refreshUnitId() {
        val unitIdText: TextView = findViewById(R.id.unitIdText)
        val unitId = DeviceConfigStore(this).getUnitId()
        // With no stored unit id, the view keeps its space and shows empty text instead of being
        // hidden.
        unitIdText.text = if (unitId != null) {
            getString(R.string.unit_id_format, unitId)
        } else {
            ""
        }
    }

    fun refreshDetailVisibility() {
        // Logged-in state depends only on a non-null username; the stored token is not checked.
        val loggedIn = sessionStore.username != null
        val visibility = if (loggedIn) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.syncStatusText).visibility = visibility
        findViewById<TextView>(R.id.policyStatusText).visibility = visibility
        findViewById<TextView>(R.id.deviceIdText).visibility = visibility
    }

    private fun refreshDeviceOwnerStatus() {
        val statusText: TextView = findViewById(R.id.statusText)
        val devicePolicyHelper = DevicePolicyHelper(this)
        statusText.text = if (devicePolicyHelper.isDeviceOwner()) {
            getString(R.string.status_device_owner_active)
        } else {
            getString(R.string.status_device_owner_inactive)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // `POST_NOTIFICATIONS` is a runtime permission only from API 33, so older versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!granted) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun refreshLoginButton() {
        val loginButton: Button = findViewById(R.id.loginButton)
        val logoutButton: Button = findViewById(R.id.logoutButton)
        val username = sessionStore.username

        loginButton.text = if (username != null) {
            getString(R.string.device_registered_format, username)
        } else {
            getString(R.string.login_button_label)
        }
        // Listeners are replaced on each refresh, so repeated calls do not stack. The login button
        // stays clickable when logged in and reopens the dialog.
        loginButton.setOnClickListener { showLoginDialog() }

        logoutButton.visibility = if (username != null) View.VISIBLE else View.GONE
        logoutButton.setOnClickListener { confirmLogout() }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logout_title)
            .setPositiveButton(R.string.logout_action) { _, _ -> performLogout() }
            .setNegativeButton(R.string.login_cancel, null)
            .show()
    }

    private fun performLogout() {
        // Only the session is cleared; the sync secret, config and scheduled worker in
        // `DeviceConfigStore` are not touched here.
        sessionStore.clear()
        refreshLoginButton()
        refreshDetailVisibility()
        Toast.makeText(this, R.string.logout_success, Toast.LENGTH_SHORT).show()
    }

    private fun showLoginDialog() {
        // The parent is null because `AlertDialog` supplies the container for the view.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_login, null)
        val usernameInput: EditText = dialogView.findViewById(R.id.usernameInput)
        val passwordInput: EditText = dialogView.findViewById(R.id.passwordInput)

        AlertDialog.Builder(this)
            .setTitle(R.string.login_title)
            .setView(dialogView)
            .setPositiveButton(R.string.login_action) { _, _ ->
                performLogin(
                    usernameInput.text.toString().trim(),
                    passwordInput.text.toString()
                )
            }
            .setNegativeButton(R.string.login_cancel, null)
            .show()
    }

    private fun performLogin(username: String, password: String) {
        // A username that is blank after trimming, or an empty password, returns silently with no
        // message. The password is not trimmed.
        if (username.isEmpty() || password.isEmpty()) return

        lifecycleScope.launch {
            try {
                val loginResult = ApiClient.login(username, password)
                // The session is saved before registration, and `registerDevice` catches its own
                // errors. So a failed registration still leaves the user logged in, and this catch
                // reports login failures only.
                sessionStore.token = loginResult.token
                sessionStore.username = loginResult.username
                refreshLoginButton()
                refreshDetailVisibility()
                registerDevice(loginResult.token)
            } catch (error: Exception) {
                Toast.makeText(this@MainActivity, R.string.login_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs on the caller's dispatcher (the main thread from `lifecycleScope`). Any exception from
     * the token fetch, the network call or persistence shows one toast. Earlier writes are not
     * rolled back, so a sync secret can stay saved even if applying the config then throws.
     */
    suspend fun registerDevice(token: String) {
        try {
            val fcmToken = currentFcmToken()
            val deviceId = deviceIdentity.getDeviceId()
            val result = ApiClient.registerDevice(token, deviceId, fcmToken)

            val configStore = DeviceConfigStore(this)
            // Null fields in the response leave the stored values unchanged. The last-sync time is
            // still set to now.
            result.syncSecret?.let { configStore.setSyncSecret(it) }
            result.config?.let { configStore.apply(it) }
            configStore.setLastSyncMillis(System.currentTimeMillis())
            sessionStore.deviceRegistered = true

            // The worker is scheduled only when every step above it succeeded.
            DeviceSyncWorker.schedule(this)

            refreshSyncStatus()
            refreshUnitId()
            Toast.makeText(
                this@MainActivity,
                R.string.device_register_success,
                Toast.LENGTH_SHORT
            ).show()
        } catch (error: Exception) {
            Toast.makeText(
                this@MainActivity,
                R.string.device_register_failed,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun refreshSyncStatus() {
        val configStore = DeviceConfigStore(this)
        val syncStatusText: TextView = findViewById(R.id.syncStatusText)
        // The branch order matters: a missing sync secret reads as "not registered" even when a
        // last-sync time is stored.
        val syncStatus = when {
            configStore.getSyncSecret() == null ->
                getString(R.string.sync_status_not_registered)
            configStore.getLastSyncMillis() == null ->
                getString(R.string.sync_status_never)
            else -> getString(
                R.string.sync_status_format,
                DateFormat.getDateTimeInstance().format(Date(configStore.getLastSyncMillis()!!))
            )
        }
        syncStatusText.text = syncStatus

        findViewById<TextView>(R.id.policyStatusText).text = describeOfflinePolicy(configStore)
    }

    /** Plain-language description of how long the device keeps working offline, in minutes. */
    private fun describeOfflinePolicy(configStore: DeviceConfigStore): String {
        // When offline lock is disabled, no timing values are read or shown.
        if (!configStore.getOfflineLockEnabled()) {
            return getString(R.string.policy_offline_disabled)
        }
        // Integer division truncates: a limit of 90_000 ms shows as 1 minute, and anything under
        // 60_000 ms shows as 0.
        val maxMinutes = configStore.getMaxOfflineMillis() / 60_000L
        val lastSync = configStore.getLastSyncMillis()
        return if (lastSync != null) {
            // For example, a sync 150_000 ms ago shows 2 minutes. If the clock is moved back
            // before `lastSync`, the value is negative.
            val minutesSinceSync = (System.currentTimeMillis() - lastSync) / 60_000L
            getString(
                R.string.policy_offline_format,
                minutesSinceSync,
                maxMinutes,
                configStore.getConfigVersion()
            )
        } else {
            getString(
                R.string.policy_offline_never_synced,
                maxMinutes,
                configStore.getConfigVersion()
            )
        }
    }

    /**
     * Turns the Firebase `Task` callbacks into a suspend call that resumes with the token or
     * throws the failure. Cancelling the coroutine does not cancel the `Task`, and a later result
     * is ignored.
     */
    private suspend fun currentFcmToken(): String =
        suspendCancellableCoroutine { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { cont.resume(it) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }
}
