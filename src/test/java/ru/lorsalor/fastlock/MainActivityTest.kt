/*
 * Drives MainActivity under Robolectric through the device-admin flow, using shadow system
 * services in place of the real ones. Without admin rights the activity is expected to start the
 * add-admin request. With admin rights it is expected to lock and finish. The tests also send the
 * request's result back to the activity and check what it shows.
 */
package ru.lorsalor.fastlock

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val admin = ComponentName(app, DeviceAdmin::class.java)

    /** Starts MainActivity as the launcher does, through the manifest's launcher entry. */
    private fun launch() = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup().get()

    /**
     * Marks DeviceAdmin active in the shadow DevicePolicyManager; tests call it before launch or
     * before a result to reach the locking path.
     */
    private fun grantAdmin() =
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)

    /**
     * Both must hold: the keyguard reports locked and the activity is finishing, so a lock without
     * closing fails.
     */
    private fun lockedAndClosed(activity: Activity) =
        app.getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked && activity.isFinishing

    private fun adminRequest(activity: Activity): Intent {
        // Each read consumes the next recorded for-result start, so a second call only passes if a
        // second request was made.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        val explanation = request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION)
        assertEquals(app.getString(R.string.app_should_enable), explanation)
        return request
    }

    @Test
    fun withoutAdminAsksAndTheButtonAsksAgain() {
        val activity = launch()
        adminRequest(activity)
        // Expects the activity's content view to hold a Button as its first child.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        (content.getChildAt(0) as Button).performClick()
        adminRequest(activity)
    }

    @Test
    fun asAdminLocksAndCloses() {
        grantAdmin()
        assertTrue(lockedAndClosed(launch()))
    }

    @Test
    fun answerToTheRequest() {
        val activity = launch()
        val request = adminRequest(activity)
        // A cancel must stay silent, while OK without admin must show the explanation toast again.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertNull(ShadowToast.getTextOfLatestToast())
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.app_should_enable), ShadowToast.getTextOfLatestToast())
        // Only once admin is active does the same OK result lead to lock and close.
        grantAdmin()
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        assertTrue(lockedAndClosed(activity))
    }

    @Test
    fun errorIsShown() {
        // With this set, starting an intent no activity resolves throws, so the admin request
        // fails; only the error prefix is checked.
        shadowOf(app).checkActivities(true)
        launch()
        val error = app.getString(R.string.app_error) + ": "
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(error))
    }
}
