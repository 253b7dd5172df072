package com.linkedin.audiencenetwork.core.data

/**
 * Marks the data models of the SDK.
 */
interface DataModel
