/*
 * Carries a required message; code and the untyped payload default to null.
 */
package eu.garvenia.securefields.events

data class ErrorPayload(
    val message: String,
    val code: String? = null,
    val payload: Any? = null
)
