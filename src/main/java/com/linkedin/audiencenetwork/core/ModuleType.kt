package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Names the SDK module whose instance a constructor parameter receives.
 */
@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)
