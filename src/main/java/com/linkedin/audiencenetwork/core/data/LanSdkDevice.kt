package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

/**
 * The device the SDK runs on.
 *
 * @param version the OS API level
 * @param os the OS name
 * @param vendor the OS vendor
 * @param model the brand and model of the device
 */
@Serializable
data class LanSdkDevice(val version: String, val os: String, val vendor: String, val model: String)
