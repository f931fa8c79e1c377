package ru.lorsalor.fastlock

import android.app.admin.DeviceAdminReceiver

/**
 * The receiver that MainActivity asks the user to make a device admin; its policy, force-lock for
 * lockNow, is in res/xml/device_admin.xml.
 */
class DeviceAdmin : DeviceAdminReceiver()
