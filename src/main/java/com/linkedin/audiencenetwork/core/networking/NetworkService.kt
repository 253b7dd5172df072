package com.linkedin.audiencenetwork.core.networking

import com.linkedin.audiencenetwork.core.Service
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Sends the SDK's HTTP requests and keeps its cache of data models.
 */
interface NetworkService : Service {
    /**
     * Sends [request] and reports to [listener] with the body parsed as [responseClass], after [httpInterceptor],
     * if any, has seen the request and its response.
     */
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor? = null
    )

    /**
     * Sends [request] and reports to [listener] with the body parsed as [responseClass], after each of
     * [httpInterceptors] has seen the request and its response.
     */
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    )

    /**
     * Caches [value] under [key] until [ttl], in milliseconds since epoch; null keeps it with no end.
     */
    fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, value: T, ttl: Long?)

    /**
     * Returns the value cached under [key], or null.
     */
    fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T?

    /**
     * Removes what is cached under [key]; returns true if there was something.
     */
    fun removeDataFromCache(key: String): Boolean
}
