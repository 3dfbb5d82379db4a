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
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()

    @Before fun setUp() {
        // WorkManager and androidx.startup keep static instances.
        for ((type, name) in listOf(WorkManagerImpl::class to "sDefaultInstance",
                WorkManagerImpl::class to "sDelegatedInstance", AppInitializer::class to "sInstance"))
            type.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        controller.setup()
    }

    private fun view(id: Int) = activity.findViewById<TextView>(id)
    private fun text(id: Int) = view(id).text.toString()
    private fun shown(vararg ids: Int) = ids.count { view(it).isShown }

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
        controller.pause().resume()
        assertEquals("Device owner: active", text(R.id.statusText))
    }
}
