package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The mobile app that runs the SDK.
 *
 * @param clientVersion the app's version name
 * @param sdkVersion the SDK's version
 * @param identifier the app's application id
 */
@Serializable
data class MobilePublisher(val clientVersion: String, val sdkVersion: String, val identifier: String)
