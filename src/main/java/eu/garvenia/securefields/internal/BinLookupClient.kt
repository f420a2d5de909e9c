package eu.garvenia.securefields.internal

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private const val TAG = "BinLookupClient"

/**
 * Sends the first digits of a card number to the Gateway BIN lookup endpoint and returns brand
 * scheme names. Never throws; returns empty list on any failure (non-blocking, fails open).
 */
internal class BinLookupClient(
    private val gatewayApiRoot: String,
    private val tenantId: String,
    private val openConnection: (URL) -> HttpURLConnection = VaultTlsFactory.openConnection,
) {
    /**
     * POST the first digits (at most 11) to the Gateway BIN lookup endpoint and return
     * supported brand scheme identifiers (e.g. ["VISA", "MASTERCARD"]).
     *
     * Returns empty list on:
     * - Network timeout
     * - HTTP non-2xx response
     * - Malformed or unparseable JSON body
     * - Any other failure (e.g., DNS failure, TLS handshake error)
     */
    suspend fun lookup(digits: String): List<String> = withContext(Dispatchers.IO) {
        // Only the first 11 digits ever leave the device; a shorter input is sent as is, so an
        // empty string posts an empty "first_digits".
        val firstDigits = digits.take(11)
        // Every failure inside, including URL building, I/O and JSON parsing, is caught here so
        // callers always get a list and never an exception.
        runCatching {
            val url = URL("$gatewayApiRoot/v1/tenants/$tenantId/bin-lookup")
            VaultLogger.d(TAG, "POST $url")
            val body = JSONObject().put("first_digits", firstDigits).toString()
            val response = VaultHttp.postJson(
                url = url,
                body = body,
                connectTimeout = VaultTimeouts.BIN_LOOKUP_CONNECT,
                readTimeout = VaultTimeouts.BIN_LOOKUP_READ,
                openConnection = openConnection,
            )
            VaultLogger.d(TAG, "Response code: ${response.code}")
            // A non-2xx answer is logged with its error body and treated like "no brands", not as
            // a failure to retry.
            if (!response.isSuccess) {
                VaultLogger.w(
                    TAG,
                    "Non-2xx response (${response.code}) — error body: " +
                        response.body.ifEmpty { "<no error body>" },
                )
                return@runCatching emptyList()
            }
            val json = JSONObject(response.body)
            // A missing or non-array "brands" key gives an empty list, but an element that is not
            // an object or lacks "brand" throws and ends in the empty list via getOrElse.
            val brandsArray = json.optJSONArray("brands")
            val schemes = if (brandsArray != null) {
                (0 until brandsArray.length()).map {
                    brandsArray.getJSONObject(it).getString("brand")
                }
            } else {
                emptyList()
            }
            VaultLogger.d(TAG, "Parsed schemes: $schemes")
            schemes
        }.onFailure { e ->
            VaultLogger.e(TAG, "lookup() failed with exception: ${e.message}", e)
        }.getOrElse { emptyList() }
    }
}
