package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The publisher whose app runs the SDK.
 */
@Serializable
data class LanSdkPublisher(val mobilePublisher: MobilePublisher)
