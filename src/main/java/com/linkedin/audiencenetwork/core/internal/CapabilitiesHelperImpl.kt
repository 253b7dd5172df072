/*
 * Answers whether the app holds a given Android permission, sending permissions that exist only on
 * newer API levels through a version-gated check. isPermissionGranted rejects malformed names
 * first, then takes one of three paths: nearby devices, background location or activity
 * recognition, and every other permission, which goes straight to checkSelfPermission. A null
 * result means the answer cannot be known on this OS version, which is not the same as denied.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler

/**
 * An implementation of [CapabilitiesHelper] interface
 */
internal class CapabilitiesHelperImpl(
    private val appContext: Context,
    private val exceptionHandler: LiUncaughtExceptionHandler
) : CapabilitiesHelper {

    override fun isPermissionGranted(permission: String): Boolean? {
        // An empty name, or one without the substring "permission" (matched case-sensitively),
        // returns false without asking the system.
        if (permission.isEmpty() || !permission.contains("permission", false)) {
            return false
        }

        return if (isNearbyDevicesPermission(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                isGrantedSpecial(permission, Build.VERSION_CODES.S)
            } else {
                // Below API 31 the fine-location permission is checked in its place.
                isGrantedRegular(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        } else if (isAccessBackgroundLocationPermission(permission) || isActivityRecognitionPermission(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isGrantedSpecial(permission, Build.VERSION_CODES.Q)
            } else {
                // These permissions were added in API 29, so on older versions the result is null
                // instead of true or false.
                null
            }
        } else {
            isGrantedRegular(permission)
        }
    }

    private fun isGrantedRegular(permission: String): Boolean {
        return appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun isGrantedSpecial(permission: String, minSdkIntForPermission: Int): Boolean? {
        if (Build.VERSION.SDK_INT >= minSdkIntForPermission) {
            return appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }

        // Runs only when the device API level is below the given minimum; the call is reported to
        // the exception handler and null is returned.
        exceptionHandler.reportNonFatalAndThrowInDebug(CAPABILITIES_HELPER_LOG_TAG, {
            "'$permission.isGrantedSpecial()' method should not be called on SDKs lower than $minSdkIntForPermission"
        })
        return null
    }

    private fun isAccessBackgroundLocationPermission(permission: String): Boolean {
        return permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION
    }

    private fun isActivityRecognitionPermission(permission: String): Boolean {
        return permission == Manifest.permission.ACTIVITY_RECOGNITION
    }

    private fun isNearbyDevicesPermission(permission: String): Boolean {
        return permission == Manifest.permission_group.NEARBY_DEVICES
    }

    companion object {
        private const val CAPABILITIES_HELPER_LOG_TAG = "CapabilitiesHelperImpl"
    }
}
