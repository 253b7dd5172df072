/*
 * Builds a bidder token on the device: a JSON object of the app's package and version name, OS
 * level, device model, locale, time zone and creation time, Base64-encoded. The work runs on the
 * IO context because it queries the package manager.
 */
package com.linkedin.audiencenetwork.core.internal.data

import android.content.Context
import android.os.Build
import android.util.Base64
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.logging.Logger
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Generates the bidder token on the device: what the app and the device tell of themselves, as JSON, Base64-encoded.
 */
internal class BidderTokenProvider(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
) {
    /**
     * Returns a new bidder token, Base64-encoded without line breaks.
     */
    suspend fun fetchBase64EncodedBidderToken(): String = withContext(ioCoroutineContext) {
        val packageName = appContext.packageName
        // getPackageInfo can throw NameNotFoundException, which is not caught here. The creation
        // time makes each token differ, even on the same device.
        val token = JSONObject()
            .put("appPackage", packageName)
            .put("appVersion", appContext.packageManager.getPackageInfo(packageName, 0).versionName)
            .put("osVersion", Build.VERSION.SDK_INT)
            .put("deviceModel", Build.MODEL)
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timeZone", TimeZone.getDefault().id)
            .put("timeCreated", System.currentTimeMillis())
            .toString()
        // Logs the plain JSON before encoding, at debug level.
        logger.debug(TAG, { "fetchBase64EncodedBidderToken(): generated $token" })
        // NO_WRAP keeps the result on one line, whereas the default mode inserts a line break
        // every 76 characters.
        Base64.encodeToString(token.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    companion object {
        private const val TAG = "BidderTokenProvider"
    }
}
