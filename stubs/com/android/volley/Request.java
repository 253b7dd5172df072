// Stand-in for Volley (com.android.volley), which Maven Central serves in no release that has the members this SDK calls.
package com.android.volley;

import java.util.Collections;
import java.util.Map;

/**
 * A request that a {@link RequestQueue} sends; subclasses give its body and headers and parse its response.
 */
public abstract class Request<T> {
    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy(2500, 0, 1f);
    private boolean shouldRetryServerErrors;
    private boolean shouldRetryConnectionErrors;

    /**
     * @param method the method's number: GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, PATCH from 0
     */
    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    /** Whether a 5xx response is tried again through the retry policy. */
    public void setShouldRetryServerErrors(boolean shouldRetryServerErrors) {
        this.shouldRetryServerErrors = shouldRetryServerErrors;
    }

    /** Whether a failed connection is tried again through the retry policy. */
    public void setShouldRetryConnectionErrors(boolean shouldRetryConnectionErrors) {
        this.shouldRetryConnectionErrors = shouldRetryConnectionErrors;
    }

    boolean shouldRetryServerErrors() {
        return shouldRetryServerErrors;
    }

    boolean shouldRetryConnectionErrors() {
        return shouldRetryConnectionErrors;
    }

    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
