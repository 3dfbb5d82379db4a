/*
 * Robolectric tests drive MainActivity through its buttons and dialogs against a BackendStub on
 * loopback that knows the account ana with password pw. Requests finish on other threads, so tests
 * wait for results by polling toasts or stored values through await. Each test then checks shown
 * text, view visibility, the stores or the WorkManager queue.
 */
package com.cyrolix.lockapp

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.widget.*
import androidx.lifecycle.lifecycleScope
import androidx.startup.*
import androidx.work.*
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = BackendStub(mapOf("ana" to "pw"))
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()

    @Before fun setUp() {
        ApiClient.baseUrl = backend.start()
        // WorkManager and androidx.startup keep static instances.
        for ((type, name) in listOf(WorkManagerImpl::class to "sDefaultInstance",
                WorkManagerImpl::class to "sDelegatedInstance", AppInitializer::class to "sInstance"))
            // Clearing these before setupContentProvider makes androidx.startup run its
            // initializers again, so each test gets a WorkManager for its own application, not one
            // left by an earlier test.
            type.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        controller.setup()
    }

    @After fun stop() = backend.stop()

    private fun view(id: Int) = activity.findViewById<TextView>(id)
    private fun text(id: Int) = view(id).text.toString()
    private fun shown(vararg ids: Int) = ids.count { view(it).isShown }
    // button1 is the positive button of an AlertDialog, so this accepts whichever dialog opened
    // last.
    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()

    private fun await(toast: String? = null, done: () -> Boolean = { ShadowToast.getTextOfLatestToast() == toast }) {
        // Idles the main looper up to 250 times with 20 ms sleeps, about 5 seconds in all, and
        // returns once done holds or fails after that. By default, done means the newest toast
        // reads toast.
        repeat(250) { ShadowLooper.idleMainLooper(); if (done()) return; Thread.sleep(20) }
        fail()
    }

    private fun logIn(password: String = "pw") {
        view(R.id.loginButton).performClick()
        with(ShadowDialog.getLatestDialog()) {
            findViewById<EditText>(R.id.usernameInput).setText("ana")
            findViewById<EditText>(R.id.passwordInput).setText(password)
        }
        confirm()
        // Only the right password is expected to end in registration, so only then does it wait.
        if (password == "pw") await("Device registered")
    }

    @Test fun start() {
        assertEquals(DeviceIdentity(activity).getDeviceId(), text(R.id.deviceIdText))
        assertEquals("Log in", text(R.id.loginButton))
        assertEquals(0, shown(R.id.logoutButton, R.id.syncStatusText, R.id.policyStatusText, R.id.deviceIdText))
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test fun deviceOwnerStatus() {
        assertEquals("Device owner: inactive", text(R.id.statusText))
        shadowOf(activity.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(activity, MainActivity::class.java))
        // Pausing and resuming is expected to make the activity read the owner status again.
        controller.pause().resume()
        assertEquals("Device owner: active", text(R.id.statusText))
    }

    @Test fun logInShowsUser() {
        logIn("")
        // Idles the main looper once, so the empty-password attempt settles before checking that
        // no toast came.
        await { true }
        assertNull(ShadowToast.getLatestToast())
        logIn("wrong")
        await("Log in failed")
        assertNull(activity.sessionStore.username)
        logIn()
        assertEquals("Registered: ana", text(R.id.loginButton))
        assertEquals(2, shown(R.id.logoutButton, R.id.syncStatusText))
    }

    @Test fun registerDevice() {
        backend.config = JSONObject("{unitId:U1,offlineLockEnabled:true,maxOfflineMillis:600000,configVersion:1}")
        logIn()
        assertEquals("Unit: U1", text(R.id.unitIdText))
        // 600000 ms gives the 10 min shown, and 0 minutes have passed since the sync done at
        // registration.
        assertEquals("Offline lock: 0 of 10 min since sync, config v1", text(R.id.policyStatusText))
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("device_sync").get().size)
        // A token the backend never issued must fail registration without logging the user out.
        activity.lifecycleScope.launch { activity.registerDevice("unknown") }
        await("Device registration failed")
        assertEquals("ana", activity.sessionStore.username)
    }

    @Test fun logOut() {
        logIn()
        view(R.id.logoutButton).performClick()
        confirm()
        await("Logged out")
        assertNull(activity.sessionStore.token)
        assertEquals(0, shown(R.id.logoutButton, R.id.syncStatusText))
        // Logging out clears the session but not the device's sync secret.
        assertNotNull(DeviceConfigStore(activity).getSyncSecret())
    }

    @Test fun backgroundSync() {
        logIn()
        backend.config = JSONObject("{unitId:U2}")
        // Runs the worker once instead of waiting for the periodic schedule.
        WorkManager.getInstance(activity).enqueue(OneTimeWorkRequest.from(DeviceSyncWorker::class.java))
        await { DeviceConfigStore(activity).getUnitId() == "U2" }
        controller.pause().resume()
        assertEquals("Unit: U2", text(R.id.unitIdText))
    }
}
