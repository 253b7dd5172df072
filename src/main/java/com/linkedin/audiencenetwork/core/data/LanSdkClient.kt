package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * This SDK client as the backend sees it.
 *
 * @param sessionId the client session UUID
 * @param device the device the SDK runs on
 * @param publisher the publisher whose app runs the SDK
 */
@Serializable
data class LanSdkClient(val sessionId: String, val device: LanSdkDevice, val publisher: LanSdkPublisher)
