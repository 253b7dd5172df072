package com.linkedin.audiencenetwork.core.networking

/**
 * Receives the outcome of a request sent by a [NetworkService].
 */
interface HttpResponseListener<T> {
    /**
     * Called with the response to a request that succeeded.
     */
    fun onSuccess(response: HttpResponse<T>)

    /**
     * Called when a request failed, with the reason and the HTTP status code, or -1 when no response came back.
     */
    fun onFailure(reason: String, httpStatusCode: Int = -1)
}
