package com.linkedin.audiencenetwork.core

/**
 * This interface is the entry point for all services in the SDK.
 */
interface Service {
    /**
     * Initializes the instance that conforms to this interface.
     *
     * @param complete A completion handler called with a success indicator when initialization finishes. On success
     * this is `true` indicating that the initialization completed successfully. Otherwise it is `false`.
     */
    fun initialize(complete: (Boolean) -> Unit)

    /**
     * Shuts down the service. This should be called to properly respect the service's lifecycle. To use the provider
     * again, it will have to be initialized again.
     */
    fun shutdown()

    /**
     * Represents whether this service has been successfully initialized.
     */
    fun isInitialized(): Boolean
}
