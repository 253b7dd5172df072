package com.linkedin.audiencenetwork.core.networking

/**
 * A request that a [NetworkService] sends.
 *
 * @param url the full URL, query included
 * @param method the HTTP method
 * @param headers the request headers; interceptors may add to them
 * @param body the request body, if any
 * @param shouldRetryRequest whether server errors are retried
 */
class HttpRequest(
    val url: String,
    val method: Method = Method.GET,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val body: Body? = null,
    val shouldRetryRequest: Boolean = true,
) {
    /**
     * The HTTP methods, in the order of Volley's method numbers.
     */
    enum class Method {
        GET,
        POST,
        PUT,
        DELETE,
        HEAD,
        OPTIONS,
        TRACE,
        PATCH
    }

    /**
     * A request body: its content type and the block that gives its content when it is sent.
     */
    class Body(val contentType: String?, val contentBlock: (() -> String)?)
}
