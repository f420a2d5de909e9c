package eu.garvenia.securefields.internal

import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * Shared TLS configuration for HTTP clients in the SDK.
 *
 * Connections opened via [openConnection] use the default socket factory
 * wrapped in [Tls12PlusSocketFactory].
 */
internal object VaultTlsFactory {

    /**
     * Built on first use and shared by every connection this object opens.
     */
    private val socketFactory: SSLSocketFactory by lazy {
        val default = HttpsURLConnection.getDefaultSSLSocketFactory()
        Tls12PlusSocketFactory(default)
    }

    /**
     * The cast throws ClassCastException for a non-HTTPS URL, so only https URLs can be opened
     * here.
     */
    val openConnection: (URL) -> HttpURLConnection = { url ->
        val connection = url.openConnection() as HttpsURLConnection
        connection.sslSocketFactory = socketFactory
        connection
    }
}
