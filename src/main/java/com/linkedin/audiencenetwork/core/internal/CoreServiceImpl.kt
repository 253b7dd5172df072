/*
 * Implements the core service by keeping one system network callback and forwarding each of its
 * events to a set of subscriber callbacks. It also registers an application component callback,
 * fetches a bidder token on the IO context and reports telemetry, and runs initialize and shutdown
 * on the default context. Those two hold a shared mutex, so their state changes do not interleave.
 * The system callback is registered by initialize or by the first addNetworkCallback, and
 * unregistered when the last subscriber is removed or at shutdown. Registration tries the
 * default-network callback first and falls back to a Wi-Fi-only request.
 */
package com.linkedin.audiencenetwork.core.internal

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.linkedin.audiencenetwork.core.CapabilitiesHelper
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.internal.data.BidderTokenProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import java.util.Collections
import java.util.LinkedHashSet
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CoreServiceImpl(
  private val appContext: Context,
  @ModuleType("CORE_MODULE") private val logger: Logger,
  @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT")
  private val defaultCoroutineContext: CoroutineContext,
  @CoroutineContextType("IO_COROUTINE_CONTEXT")
  private val ioCoroutineContext: CoroutineContext,
  @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
  private val mainCoroutineContext: CoroutineContext,
  private val mutex: Mutex,
  private val connectivityManager: ConnectivityManager,
  private val capabilitiesHelper: CapabilitiesHelper
) : CoreService {
  private val TAG = "CoreServiceImpl"

  /**
   * Marked volatile because it is written inside mutex-held coroutines but read by isInitialized
   * from any thread without the lock.
   */
  @Volatile
  private var isCoreServiceInitialized: Boolean = false

  /**
   * The set keeps insertion order, so subscribers are notified in the order they were added. The
   * synchronized wrapper guards only single calls, so each dispatch loop below also holds the
   * set's own lock while iterating.
   */
  private val networkCallbackUsers: MutableSet<NetworkCallback> = Collections.synchronizedSet(LinkedHashSet())
  /**
   * Null means no system callback is held. It is set by registerNetworkCallback and cleared by
   * unregisterNetworkCallback.
   */
  private var networkCallback: NetworkCallback? = null
  /**
   * Holds only the latest callback from addAppComponentCallback, and that is the one shutdown
   * unregisters.
   */
  private var appComponentCallback: AppComponentCallback? = null

  private fun registerNetworkCallback() {
    logger.debug(TAG, { "registerNetworkCallback() called" })
    // Using != true treats both false and null as not granted. In that case nothing is registered
    // and networkCallback stays null.
    if (capabilitiesHelper.isPermissionGranted(ACCESS_NETWORK_STATE) != true) {
      logger.debug(TAG, { "Missing permission '$ACCESS_NETWORK_STATE', returning..." })
      return
    }

    // Every override logs and then forwards the event to the subscribers while holding the set's
    // lock. A concurrent add or remove waits until the dispatch finishes.
    networkCallback = object : NetworkCallback() {
      override fun onAvailable(network: Network) {
        super.onAvailable(network)
        logger.debug(TAG, { "NetworkCallback#onAvailable(network: $network) called" })
        synchronized(networkCallbackUsers) {
          networkCallbackUsers.forEach { callback ->
            callback.onAvailable(network)
          }
        }
      }

      override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        super.onBlockedStatusChanged(network, blocked)
        logger.debug(TAG, { "NetworkCallback#onBlockedStatusChanged(network: $network, blocked: $blocked) called" })
        // On SDK levels below Q, this event is logged but not forwarded to subscribers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          synchronized(networkCallbackUsers) {
            networkCallbackUsers.forEach { callback ->
              callback.onBlockedStatusChanged(network, blocked)
            }
          }
        }
      }

      override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        logger.debug(TAG, { "NetworkCallback#onCapabilitiesChanged(network: $network, networkCapabilities: $networkCapabilities) called" })
        synchronized(networkCallbackUsers) {
          networkCallbackUsers.forEach { callback ->
            callback.onCapabilitiesChanged(network, networkCapabilities)
          }
        }
      }

      override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties)
        logger.debug(TAG, { "NetworkCallback#onLinkPropertiesChanged(network: $network, linkProperties: $linkProperties) called" })
        synchronized(networkCallbackUsers) {
          networkCallbackUsers.forEach { callback ->
            callback.onLinkPropertiesChanged(network, linkProperties)
          }
        }
      }

      override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
        logger.debug(TAG, { "NetworkCallback#onLosing(network: $network, maxMsToLive: $maxMsToLive) called" })
        synchronized(networkCallbackUsers) {
          networkCallbackUsers.forEach { callback ->
            callback.onLosing(network, maxMsToLive)
          }
        }
      }

      override fun onLost(network: Network) {
        super.onLost(network)
        logger.debug(TAG, { "NetworkCallback#onLost(network: $network) called" })
        synchronized(networkCallbackUsers) {
          networkCallbackUsers.forEach { callback ->
            callback.onLost(network)
          }
        }
      }
      
      override fun onUnavailable() {
        super.onUnavailable()
        logger.debug(TAG, { "NetworkCallback#onUnavailable() called" })
        // On SDK levels below O, onUnavailable is only logged and never forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          synchronized(networkCallbackUsers) {
            networkCallbackUsers.forEach { callback ->
              callback.onUnavailable()
            }
          }
        }
      }
    }

    // The Wi-Fi-only fallback runs only when default-network registration reports false, for
    // example after a caught SecurityException.
    val success = registerNetworkCallbackForApi24Plus()
    if (!success) {
      registerNetworkCallbackForApi21Plus()
    }
  }

  /**
   * Fallback registration limited to Wi-Fi transport networks.
   */
  @SuppressLint("MissingPermission")
  private fun registerNetworkCallbackForApi21Plus() {
    // Any exception is logged and swallowed. networkCallback stays non-null even though the system
    // did not register it.
    try {
      networkCallback?.let {
        connectivityManager.registerNetworkCallback(
          NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
          it
        )
      }
    } catch (ex: Exception) {
      logger.warn(TAG, { "Exception when calling 'connectivityManager.registerNetworkCallback'" }, ex)
    }
  }

  /**
   * Registers for the default network; returns whether registration succeeded.
   */
  @SuppressLint("MissingPermission")
  private fun registerNetworkCallbackForApi24Plus(): Boolean {
    try {
      networkCallback?.let {
        // This registers for the default network regardless of the network's transport type.
        connectivityManager.registerDefaultNetworkCallback(it)
        // This return leaves the whole function with true. If networkCallback is null, the let
        // block is skipped and false is returned, and the fallback then also finds nothing to
        // register.
        return true
      }
    } catch (securityException: SecurityException) {
      logger.warn(TAG, { "Android 11 Security exception bug when calling 'connectivityManager.registerDefaultNetworkCallback'" }, securityException)
    } catch (ex: Exception) {
      logger.warn(TAG, { "Exception when calling 'connectivityManager.registerDefaultNetworkCallback'" }, ex)
    }
    return false
  }

  private fun unregisterNetworkCallback() {
    networkCallback?.let {
      try {
        connectivityManager.unregisterNetworkCallback(it)
      } catch (ex: Exception) {
        logger.warn(TAG, { "Exception when calling 'connectivityManager.unregisterNetworkCallback()'" }, ex)
      }
      // Cleared even when unregistering threw, so a later addNetworkCallback sees null and can
      // register again.
      networkCallback = null
    }
  }

  override fun addAppComponentCallback(callback: () -> Unit) {
    val componentCallback = AppComponentCallback(callback, logger, defaultCoroutineContext)
    // Replaces the stored reference. A callback from an earlier call stays registered with the
    // context but is no longer tracked here.
    appComponentCallback = componentCallback
    appContext.applicationContext.registerComponentCallbacks(componentCallback)
  }

  override fun addNetworkCallback(callback: NetworkCallback) {
    logger.debug(TAG, { "addNetworkCallback(callback: $callback) called" })
    // Because this is a set, adding the same callback twice leaves the size unchanged, so it
    // neither triggers a second registration nor gets notified twice.
    networkCallbackUsers.add(callback)
    // Only the transition to one subscriber registers the system callback, unless initialize already
    // registered it; later subscribers share it.
    if (networkCallbackUsers.size == 1 && networkCallback == null) {
      registerNetworkCallback()
    }
  }

  /**
   * Fetch BidderToken asynchronously.
   */
  override suspend fun fetchBidderToken(): String {
    return withContext(ioCoroutineContext) {
      // Fetch Base64 encoded string of bidder token
      val token = BidderTokenProvider(logger, appContext, ioCoroutineContext)
        .fetchBase64EncodedBidderToken()

      // Telemetry is reported only when CoreServiceProvider has a component. Otherwise the token
      // is returned without any report.
      val telemetryService = CoreServiceProvider.component?.telemetryService()
      // Report Bidder Token Creation Complete
      telemetryService?.reportEvent(
        TelemetryEvent(
          TelemetryEventType.BIDDER_TOKEN_GENERATION_COMPLETE,
          TelemetryEventSeverity.INFO,
          System.currentTimeMillis(),
          "Successfully generated Base64 encoded bidder token: $token"
        ),
        true
      )

      // Return Base64 encoded bidder token
      token
    }
  }

  override fun initialize(complete: (Boolean) -> Unit) {
    logger.debug(TAG, { "initialize() called" })
    // A fresh scope is created on each call and the function returns at once, so the result
    // arrives only through complete.
    CoroutineScope(defaultCoroutineContext).launch {
      logger.debug(TAG, { "initialize() called" })
      mutex.withLock {
        // A repeated call skips registration and still reports true through complete.
        if (isCoreServiceInitialized) {
          logger.debug(TAG, { "Already initialized!" })
        } else {
          var initializeScenario = ""
          // In the shutdown scenario no network callback is registered, yet the service is still
          // marked initialized.
          if (ServiceUtils.isInitializedForShutdown(appContext)) {
            initializeScenario = "for_shutdown"
          } else {
            registerNetworkCallback()
          }
          isCoreServiceInitialized = true
          logger.debug(TAG, { "initialize($initializeScenario) success? $isCoreServiceInitialized" })
        }

        // Return initialization success status
        withContext(mainCoroutineContext) {
          // complete runs on the main context while the mutex is still held. Anything it waits on
          // that needs the same mutex cannot proceed until it returns.
          complete(isCoreServiceInitialized)
        }
      }
    }
  }

  override fun isInitialized(): Boolean {
    // Can return false shortly after initialize() is called, because the flag is set only when the
    // launched coroutine gets the mutex.
    return isCoreServiceInitialized
  }

  override fun removeNetworkCallback(callback: NetworkCallback) {
    logger.debug(TAG, { "removeNetworkCallback(callback: $callback) called" })
    // Removing a callback that was never added has no effect on the set. Example: with two
    // subscribers, removing one leaves size 1 and the system callback stays registered, while
    // removing the second empties the set and unregisters it.
    networkCallbackUsers.remove(callback)
    if (networkCallbackUsers.isEmpty()) {
      unregisterNetworkCallback()
    }
  }

  override fun shutdown() {
    CoroutineScope(defaultCoroutineContext).launch {
      logger.debug(TAG, { "shutdown() called" })
      mutex.withLock {
        // Cleared first, so isInitialized reports false as soon as this coroutine holds the lock.
        isCoreServiceInitialized = false

        // Emptying the set means a later addNetworkCallback brings the size back to 1 and
        // re-registers the system callback.
        networkCallbackUsers.clear()
        unregisterNetworkCallback()

        // Only the most recently stored component callback is unregistered, and the field itself
        // is not cleared.
        appComponentCallback?.let {
          appContext.applicationContext.unregisterComponentCallbacks(it)
        }
      }
    }
  }
}
