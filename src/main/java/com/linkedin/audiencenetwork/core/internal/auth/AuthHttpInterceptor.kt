/*
 * Attaches a bearer token to every outgoing request and reacts to 401 responses. On the request
 * path it reads the cached token from the lazily resolved AuthenticationService. If there is none,
 * it launches a background fetch on the IO context and immediately fails the request so the caller
 * retries later. On the response path, a 401 revokes the cached token and launches a fresh fetch.
 * Neither fetch is awaited, so the request that triggered it never benefits from it.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import dagger.Lazy
import java.net.HttpURLConnection.HTTP_UNAUTHORIZED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class AuthHttpInterceptor(
  @ModuleType("CORE_MODULE") private val logger: Logger,
  private val authenticationService: Lazy<AuthenticationService>,
  @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
) : HttpInterceptor {

  override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
    // The Lazy service is resolved on each call rather than at construction.
    val accessToken = authenticationService.get().getAccessToken()
    logger.debug(TAG, {
      "Intercepting network request: ${httpRequest.url} to add accessToken: ${if (accessToken != null) "<redacted>" else null}"
    })
    if (accessToken == null) {
      val message = "Failed to fetch 'AccessToken' from cache. Triggered the request to fetch 'AccessToken' " +
              "from server, so retry this network request again after some time."
      // A new scope is created per call and the launched job is not kept, so overlapping misses
      // can start several concurrent fetches.
      CoroutineScope(ioCoroutineContext).launch {
        authenticationService.get().fetchAccessToken()
      }
      return HttpInterceptResult(false, message)
    }
    // The header map is mutated in place, replacing any existing Authorization value.
    httpRequest.headers["Authorization"] = "Bearer ${accessToken.token}"
    logger.debug(TAG, { "httpRequest: $httpRequest" })
    return HttpInterceptResult(true, null)
  }

  /**
   * Every request is routed through intercept, so no request is sent without a token.
   */
  override fun shouldIntercept(httpRequest: HttpRequest): Boolean {
    return true
  }

  override fun <T> intercept(httpResponse: HttpResponse<T>) {
    if (httpResponse.statusCode == HTTP_UNAUTHORIZED) {
      logger.debug(TAG, { "Intercepting network response: $httpResponse to revoke accessToken" })
      // Revocation runs synchronously on the calling thread, before the refetch is launched. Any
      // status other than 401 leaves the token untouched.
      authenticationService.get().revokeAccessToken()
      CoroutineScope(ioCoroutineContext).launch {
        authenticationService.get().fetchAccessToken()
      }
    }
  }

  companion object {
    private const val TAG = "AuthHttpInterceptor"
  }
}
