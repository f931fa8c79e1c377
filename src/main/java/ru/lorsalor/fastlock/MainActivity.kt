/*
 * Locks the screen at once through the device policy service when this app's DeviceAdmin component
 * is an active device admin, then closes the app's activities. Otherwise it opens the system
 * add-admin screen with an explanation string and waits for the result under REQUEST_CODE.
 * onActivityResult locks once the grant succeeds, and givePermission, taking a View, reopens the
 * same screen. deviceManger and compName are set in onCreate and later read with !!, so onCreate
 * must run before the other two methods. Any exception is shown as a long toast with the app_error
 * text.
 */
package ru.lorsalor.fastlock

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    var deviceManger: DevicePolicyManager? = null
    var compName: ComponentName? = null
    /**
     * Both add-admin requests use this code, and onActivityResult matches it to pick out their
     * results.
     */
    val REQUEST_CODE = 345

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            deviceManger = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            compName = ComponentName(this, DeviceAdmin::class.java)
            // Use the deviceManger to block the screen
            if (deviceManger!!.isAdminActive(compName!!)) {
                // lockNow works only while the component is an active admin, which the check above
                // ensures, and finishAffinity then closes this activity and those below it in the
                // task with the same affinity.
                deviceManger!!.lockNow()
                this.finishAffinity()
            } else {
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName)
                intent.putExtra(
                    DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.app_should_enable)
                )
                startActivityForResult(intent, REQUEST_CODE)
            }

            // Runs on both branches, so the layout is set even after finishAffinity has been
            // called.
            setContentView(R.layout.activity_main)
        } catch (e: Exception) {
            this.runOnUiThread(Runnable {
                Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.app_error) + ": " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG
                ).show()
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled; if the user cancels, nothing happens and the layout stays up.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == REQUEST_CODE) {
                    // Admin status is checked again rather than trusting resultCode alone, and a
                    // toast asks the user to enable the admin if it is still inactive.
                    if (deviceManger!!.isAdminActive(compName!!)) {
                        deviceManger!!.lockNow()
                        this.finishAffinity()
                    } else {
                        this.runOnUiThread(Runnable {
                            Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.app_should_enable),
                                Toast.LENGTH_LONG
                            ).show()
                        })
                    }
                }
            } catch (e: Exception) {
                this.runOnUiThread(Runnable {
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.app_error) + ": " + e.getLocalizedMessage(),
                        Toast.LENGTH_LONG
                    ).show()
                })
            }
        }
    }


    /**
     * Builds the same request as onCreate; the view argument is not used.
     */
    fun givePermission(view: View) {
        try {
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, this.compName)
            intent.putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getString(R.string.app_should_enable)
            )
            startActivityForResult(intent, REQUEST_CODE)
        } catch (e: Exception) {
            this.runOnUiThread(Runnable {
                Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.app_error) + ": " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG
                ).show()
            })
        }
    }
}
