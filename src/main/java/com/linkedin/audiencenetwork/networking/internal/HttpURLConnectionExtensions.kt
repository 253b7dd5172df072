package com.linkedin.audiencenetwork.networking.internal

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
            // Since use is inline, block may return from the enclosing function; finally still
            // disconnects first.
            block(this)
        } finally {
            disconnect()
        }
    }
}
