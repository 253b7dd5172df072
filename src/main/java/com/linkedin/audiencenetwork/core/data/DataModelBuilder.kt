package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a [DataModel] from local data or from a backend response.
 */
interface DataModelBuilder {
    /**
     * Builds the model from local data.
     */
    suspend fun build(): DataModel?

    /**
     * Builds the model from a JSON array response.
     */
    fun build(response: JSONArray): DataModel?

    /**
     * Builds the model from a JSON object response.
     */
    fun build(response: JSONObject): DataModel?

    /**
     * Builds the model from local data, encoded for a Rest.li URL.
     */
    suspend fun buildWithRestLiEncoding(): String?
}
