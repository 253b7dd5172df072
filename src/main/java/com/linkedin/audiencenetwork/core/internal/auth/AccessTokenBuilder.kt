/*
 * Maps an authentication JSON response into an AccessToken, stamping it with the current clock
 * time. Only the JSONObject overload builds anything. The suspend, JSONArray and Rest.li variants
 * all return null.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal open class AccessTokenBuilder(
  @ModuleType("CORE_MODULE") private val logger: Logger,
  private val clock: Clock
) : DataModelBuilder {
  override suspend fun build(): DataModel? {
    return null
  }

  override fun build(response: JSONArray): DataModel? {
    return null
  }

  override suspend fun buildWithRestLiEncoding(): String? {
    return null
  }

  /**
   * Both "token" and "expiresInSeconds" must be present with convertible types. timeCreated comes
   * from the local clock when the response is parsed, not from the server.
   */
  override fun build(response: JSONObject): DataModel? {
    return try {
      AccessToken(
        token = response.getString("token"),
        expiresInSeconds = response.getLong("expiresInSeconds"),
        timeCreated = clock.getCurrentTimestamp().timestampInMillis
      )
    } catch (e: JSONException) {
      logger.warn(
        TAG,
        { "Failed to map JSON element for response: $response while building 'AccessToken'" },
        e
      )
      // A malformed response is logged with its full body and becomes null rather than an
      // exception, so callers must handle a null token.
      null
    }
  }

  companion object {
    private const val TAG = "AccessTokenBuilder"
  }
}
