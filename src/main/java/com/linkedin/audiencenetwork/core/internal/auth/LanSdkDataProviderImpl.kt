/*
 * Assembles the client description sent with SDK requests. The session id comes from the
 * authentication service, device details from android.os.Build, and publisher details from
 * injected SDK properties. Each getter rebuilds its object from scratch, so repeated calls re-read
 * Build fields and the current session id. The JSON variant serializes the same LanSdkClient with
 * kotlinx.serialization, using the explicit serializer so the output follows that class's
 * serializable fields.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import kotlinx.serialization.json.Json

internal class LanSdkDataProviderImpl(
  @SdkProperty("CLIENT_APPLICATION_ID") private val clientAppId: String,
  @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
  @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String,
  private val authenticationService: AuthenticationService,
) : LanSdkDataProvider {
  override fun getLanSdkClientInJSONFormat(): String {
    return Json.encodeToString(LanSdkClient.serializer(), getLanSdkClient())
  }

  override fun getLanSdkClient(): LanSdkClient {
    return LanSdkClient(
      sessionId = authenticationService.clientSessionUUID,
      device = getLanSdkDevice(),
      publisher = getLanSdkPublisher(),
    )
  }

  override fun getLanSdkDevice(): LanSdkDevice {
    // Builds "Brand Model", e.g. BRAND "google", MODEL "Pixel 7" gives "Google Pixel 7". A model
    // that already contains the brand (case-insensitive) is kept as is. If either value is
    // "unknown", in any case, the result is "unknown".
    var deviceName = Build.MODEL
    if (deviceName.equals("UNKNOWN", ignoreCase = true)) {
      deviceName = "unknown"
    } else {
      val manufacturer = Build.BRAND
      if (!manufacturer.equals("UNKNOWN", ignoreCase = true)) {
        if (!deviceName.contains(manufacturer, ignoreCase = true)) {
          val manufacturerWithCapitalizedFirstLetter =
            manufacturer.replaceFirstChar { it.titlecase() }
          deviceName = "$manufacturerWithCapitalizedFirstLetter $deviceName"
        }
      } else {
        deviceName = "unknown"
      }
    }

    // version is the numeric API level as text, for example 34 becomes "34". os and vendor are
    // fixed for every device.
    return LanSdkDevice(
      version = Build.VERSION.SDK_INT.toString(),
      os = "ANDROID",
      vendor = "Android OS",
      model = deviceName,
    )
  }

  override fun getLanSdkPublisher(): LanSdkPublisher {
    return LanSdkPublisher(getMobilePublisher())
  }

  override fun getMobilePublisher(): MobilePublisher {
    return MobilePublisher(
      clientVersion = clientVersion,
      sdkVersion = lanSdkVersion.split("-")[0],
      identifier = clientAppId,
    )
  }
}
