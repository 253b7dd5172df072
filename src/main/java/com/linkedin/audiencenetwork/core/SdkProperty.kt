package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Names the SDK property (client API key, version, application id, ...) that a constructor parameter receives.
 */
@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)
