/*
 * Sends one JSON POST through a connection from the injected opener, which defaults to the shared
 * TLS opener, and returns the status code and body text as a VaultHttpResponse. Headers, timeouts
 * and body are written before the response code is read, and the finally block disconnects the
 * connection even when an exception escapes.
 */
package eu.garvenia.securefields.internal

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.time.Duration

/**
 * Shared HTTP/JSON transport for the SDK.
 *
 * HTTP clients in the SDK delegate to this object for JSON POST requests.
 */
internal object VaultHttp {

    fun postJson(
        url: URL,
        body: String,
        connectTimeout: Duration,
        readTimeout: Duration,
        headers: Map<String, String> = emptyMap(),
        openConnection: (URL) -> HttpURLConnection = VaultTlsFactory.openConnection
    ): VaultHttpResponse {
        val conn = openConnection(url)
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            headers.forEach { (key, value) -> conn.setRequestProperty(key, value) }
            conn.doOutput = true
            // Durations become whole milliseconds, so a 5s timeout is set as 5000.
            conn.connectTimeout = connectTimeout.inWholeMilliseconds.toInt()
            conn.readTimeout = readTimeout.inWholeMilliseconds.toInt()

            OutputStreamWriter(conn.outputStream).use { it.write(body) }

            val responseCode = conn.responseCode
            val responseBody = if (responseCode in 200..299) {
                conn.inputStream.reader().buffered().readText()
            } else {
                // The error stream can be null, and then the body is an empty string.
                conn.errorStream?.reader()?.buffered()?.readText() ?: ""
            }

            return VaultHttpResponse(code = responseCode, body = responseBody)
        } finally {
            conn.disconnect()
        }
    }
}
