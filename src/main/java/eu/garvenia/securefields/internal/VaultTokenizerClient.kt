/*
 * Tokenizes card data by POSTing a JSON body, built from CardData and SubmitOptions, to the
 * tenant's secure-fields form endpoint on the IO dispatcher. The reply is mapped to a SubmitResult
 * rather than thrown. A non-2xx status gives an Error carrying the HTTP code. A 2xx reply with an
 * error field gives an Error with a null code, and otherwise a Success with the form token. Any
 * exception gives an Error coded NETWORK_ERROR. When isBirthdate is set, the cvv slot holds a
 * birthdate, which is left out of the request and returned in the Success.
 */
package eu.garvenia.securefields.internal

import eu.garvenia.securefields.model.CardInfo
import eu.garvenia.securefields.model.SubmitOptions
import eu.garvenia.securefields.model.SubmitResult
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val TAG = "VaultTokenizerClient"

/**
 * Handles HTTP communication with the tokenization endpoint.
 *
 * Runs on a background thread via coroutine dispatcher.
 */
internal class VaultTokenizerClient(
    private val gatewayApiRoot: String,
    private val tenantId: String,
    private val openConnection: (URL) -> HttpURLConnection = VaultTlsFactory.openConnection
) {

    // region public

    suspend fun tokenize(
        cardData: CardData,
        options: SubmitOptions?
    ): SubmitResult = withContext(Dispatchers.IO) {
        try {
            val url = URL("$gatewayApiRoot/v1/tenants/$tenantId/forms/secure-fields")
            VaultLogger.d(TAG, "POST $url")

            val body = buildRequestBody(cardData, options)
            val response = VaultHttp.postJson(
                url = url,
                body = body,
                connectTimeout = VaultTimeouts.TOKENIZER_CONNECT,
                readTimeout = VaultTimeouts.TOKENIZER_READ,
                openConnection = openConnection
            )
            val responseCode = response.code
            VaultLogger.d(TAG, "Response code: $responseCode")

            if (!response.isSuccess) {
                // Extract error from response body if available
                VaultLogger.w(TAG, "Non-2xx response ($responseCode): ${response.body}")
                // The body may not be JSON or may lack an error field, and both cases fall back to
                // the generic message.
                val errorMessage = try {
                    JSONObject(response.body).optString("error", "")
                        .ifEmpty { "Tokenization failed" }
                } catch (e: Throwable) {
                    "Tokenization failed"
                }
                SubmitResult.Error(errorMessage, code = responseCode.toString())
            } else {
                // Parse success response
                val json = JSONObject(response.body)
                val error = json.optString("error", "")

                if (error.isNotEmpty()) {
                    VaultLogger.w(TAG, "API returned error field: $error")
                    SubmitResult.Error(error, null)
                } else {
                    // getString throws if form_token is absent, and the outer catch turns that
                    // into a NETWORK_ERROR result.
                    val token = json.getString("form_token")
                    val card = json.optJSONObject("card")?.let { cardJson ->
                        CardInfo(
                            bin = cardJson.optString("bin", ""),
                            lastFourDigits = cardJson.optString("last_four_digits", "")
                        )
                    }

                    // A birthdate held in the cvv slot goes back to the caller here instead of
                    // being sent to the endpoint.
                    val birthdate = if (cardData.isBirthdate) cardData.cvv else null
                    SubmitResult.Success(token, card = card, birthDate = birthdate)
                }
            }
        } catch (e: Throwable) {
            VaultLogger.e(TAG, "tokenize() failed: ${e.message}", e)
            SubmitResult.Error(e.message ?: "Unexpected error", "NETWORK_ERROR")
        }
    }

    // endregion

    // region internal

    /**
     * Build the JSON request body.
     */
    private fun buildRequestBody(cardData: CardData, options: SubmitOptions?): String {
        // A two-digit year is moved into the 2000s, so "27" becomes 2027. A year or month that is
        // not numeric becomes null and is left out of the JSON.
        val expiryYear = cardData.expiryYear.toIntOrNull()?.let { 2000 + it }
        val expiryMonth = cardData.expiryMonth.toIntOrNull()

        val card = JSONObject().apply {
            put("pan", cardData.number)
            cardData.holderName?.let { put("card_holder_name", it) }
            expiryYear?.let { put("expiry_year", it) }
            expiryMonth?.let { put("expiry_month", it) }
            // When options is null, save_token is sent as false.
            put("save_token", options?.saveToken ?: false)
            options?.selectedNetwork?.let { put("selected_network", it) }
        }

        return JSONObject().apply {
            // In birthdate mode the cvv slot is not a card code, so no cvv key is written.
            if (!cardData.isBirthdate) {
                put("cvv", cardData.cvv)
            }
            put("card", card)
        }.toString()
    }

    // endregion
}
