package eu.garvenia.securefields.model

/**
 * Options for the `submit()` call.
 */
data class SubmitOptions(
    val selectedNetwork: String? = null,
    val saveToken: Boolean = false
)
