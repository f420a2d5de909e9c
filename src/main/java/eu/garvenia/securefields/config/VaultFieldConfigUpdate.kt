/*
 * Bundles optional placeholder, content description and style values; every property defaults to
 * null.
 */
package eu.garvenia.securefields.config

data class VaultFieldConfigUpdate(
    val placeholder: String? = null,
    val contentDescription: String? = null,
    val styles: VaultStyles? = null
)
