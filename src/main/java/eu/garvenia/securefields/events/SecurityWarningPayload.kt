/*
 * Holds a code and message, both non-null strings without defaults.
 */
package eu.garvenia.securefields.events

data class SecurityWarningPayload(
    val code: String,
    val message: String
)
