/*
 * Holds four nullable properties defaulting to null, so any subset can be given.
 */
package eu.garvenia.securefields.events

data class FieldState(
    val valid: Boolean? = null,
    val length: Int? = null,
    val touched: Boolean? = null,
    val error: String? = null
)
