/*
 * Models the submit outcome as exactly two cases, so a when over it needs no else branch.
 */
package eu.garvenia.securefields.model

/**
 * Result returned by the `submit()` method.
 */
sealed class SubmitResult {
    data class Success(
        val vaultFormToken: String,
        val card: CardInfo? = null,
        val birthDate: String? = null
    ) : SubmitResult()

    data class Error(
        val message: String,
        val code: String? = null
    ) : SubmitResult()
}
