/*
 * Writes a string body as UTF-8 bytes to an HTTPS connection's request stream.
 */
package com.qcloud.qvb.liveaccelerator

import javax.net.ssl.HttpsURLConnection

class AuthBodyWriter(private val connection: HttpsURLConnection, private val body: String) {
    fun write() {
        connection.outputStream.write(body.toByteArray())
    }
}
