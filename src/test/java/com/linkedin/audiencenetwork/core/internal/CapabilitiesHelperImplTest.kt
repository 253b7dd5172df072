/*
 * Builds a CapabilitiesHelperImpl on the Robolectric application, with a disabled logger and an
 * exception handler, and checks isPermissionGranted against the permissions granted to the shadow
 * application.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.CAMERA
import com.linkedin.audiencenetwork.application
import com.linkedin.audiencenetwork.core.internal.exceptionhandler.LiUncaughtExceptionHandlerImpl
import com.linkedin.audiencenetwork.core.internal.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CapabilitiesHelperImplTest {
    @Test
    fun onlyGrantedPermissionNamesAreGranted() {
        val logger = LogcatLogger(application, Dispatchers.IO, "Prefix", "Module", LogcatLoggingLevel.DISABLED)
        val helper = CapabilitiesHelperImpl(application, LiUncaughtExceptionHandlerImpl(application, logger, false))
        // custom.GRANTED is granted on the shadow as well, yet false is expected for it, so the
        // helper answers true only for some granted names, such as ACCESS_NETWORK_STATE, and not
        // for any granted string.
        shadowOf(application).grantPermissions(ACCESS_NETWORK_STATE, "custom.GRANTED")

        assertEquals(false, helper.isPermissionGranted(""))
        assertEquals(false, helper.isPermissionGranted("custom.GRANTED"))
        assertEquals(true, helper.isPermissionGranted(ACCESS_NETWORK_STATE))
        // CAMERA was never granted, so it reads as false.
        assertEquals(false, helper.isPermissionGranted(CAMERA))
    }
}
