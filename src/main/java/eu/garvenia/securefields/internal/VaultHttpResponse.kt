/*
 * Holds the status code and raw body of one HTTP exchange.
 */
package eu.garvenia.securefields.internal

internal data class VaultHttpResponse(
    val code: Int,
    val body: String
) {
    val isSuccess: Boolean get() = code in 200..299
}
