package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/**
 * Names the coroutine context (default, IO or main) that a constructor parameter receives.
 */
@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)
