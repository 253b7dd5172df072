package com.linkedin.audiencenetwork.core.data

/**
 * Describes this SDK client (session, device and publisher) to the backend.
 */
interface LanSdkDataProvider {
    /**
     * Returns [getLanSdkClient] as JSON.
     */
    fun getLanSdkClientInJSONFormat(): String

    /**
     * Returns the client: its session, device and publisher.
     */
    fun getLanSdkClient(): LanSdkClient

    /**
     * Returns the device the SDK runs on.
     */
    fun getLanSdkDevice(): LanSdkDevice

    /**
     * Returns the publisher whose app runs the SDK.
     */
    fun getLanSdkPublisher(): LanSdkPublisher

    /**
     * Returns the mobile app that runs the SDK.
     */
    fun getMobilePublisher(): MobilePublisher
}
