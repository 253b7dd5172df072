/*
 * Checks how LanSdkDataProviderImpl builds the device model from the Build brand and model, and
 * how it strips the suffix from the SDK version.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.SdkTestBase
import com.linkedin.audiencenetwork.component
import com.linkedin.audiencenetwork.initializeSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowBuild

class LanSdkDataProviderImplTest : SdkTestBase() {
    @Test
    fun deviceModelNamesTheBrandOnceAndVersionDropsItsSuffix() {
        assertTrue(initializeSdk())
        val provider = LanSdkDataProviderImpl("app.id", "2.0", "1.2.3-beta", component.authenticationService)
        ShadowBuild.setBrand("google")

        ShadowBuild.setModel("Pixel 7")
        // The capitalized brand is put before a model that lacks it.
        assertEquals("Google Pixel 7", provider.getLanSdkDevice().model)
        ShadowBuild.setModel("Google Pixel 7")
        // A model that already starts with the brand is not prefixed a second time.
        assertEquals("Google Pixel 7", provider.getLanSdkDevice().model)
        ShadowBuild.setModel("UNKNOWN")
        // UNKNOWN becomes lowercase unknown, with no brand prefix.
        assertEquals("unknown", provider.getLanSdkDevice().model)

        // "1.2.3-beta" loses its "-beta" suffix.
        assertEquals("1.2.3", provider.getMobilePublisher().sdkVersion)
    }
}
