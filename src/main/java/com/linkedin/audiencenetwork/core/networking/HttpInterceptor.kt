package com.linkedin.audiencenetwork.core.networking

/**
 * Sees the requests that a [NetworkService] sends, and their responses.
 */
interface HttpInterceptor {
    /**
     * Returns true if this interceptor acts on [httpRequest] and its response.
     */
    fun shouldIntercept(httpRequest: HttpRequest): Boolean

    /**
     * Acts on [httpRequest] before it is sent; the result says whether it may go out.
     */
    fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    /**
     * Acts on a response before the caller receives it.
     */
    fun <T> intercept(httpResponse: HttpResponse<T>)
}
