/*
 * Holds nullable string styling values, plus nested instances of the same type for state variants.
 */
package eu.garvenia.securefields.config

data class VaultStyles(
    val fontFamily: String? = null,
    val fontSize: String? = null,
    val lineHeight: String? = null,
    val fontWeight: String? = null,
    val color: String? = null,
    val placeholderColor: String? = null,
    val backgroundColor: String? = null,
    val focus: VaultStyles? = null,
    val empty: VaultStyles? = null,
    val valid: VaultStyles? = null,
    val invalid: VaultStyles? = null,
    val placeholder: VaultStyles? = null
)
