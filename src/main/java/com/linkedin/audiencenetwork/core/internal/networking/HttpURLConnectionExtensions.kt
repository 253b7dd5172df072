package com.linkedin.audiencenetwork.core.internal.networking

import java.net.HttpURLConnection

/**
 * Utility methods for working with [HttpURLConnection]s.
 */
internal object HttpURLConnectionExtensions {

    /**
     * Executes the specified [block] with this connection as its argument
     * and then disconnects it, whether or not an exception is thrown.
     */
    inline fun HttpURLConnection.use(block: (HttpURLConnection) -> Unit) {
        try {
            block(this)
        } finally {
            // Runs even when block throws; the exception still reaches the caller after the
            // connection is disconnected.
            disconnect()
        }
    }
}
