package com.linkedin.audiencenetwork.core

/**
 * Tells what the app running the SDK is allowed to do on this device.
 */
interface CapabilitiesHelper {
    /**
     * Returns true if [permission] is granted to the app, false if it is not, and null when it can't be known on
     * this device's Android version.
     */
    fun isPermissionGranted(permission: String): Boolean?
}
