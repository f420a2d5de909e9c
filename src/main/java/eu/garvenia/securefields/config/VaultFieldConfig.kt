/*
 * Optional view, placeholder and content description for one field, each defaulting to null.
 */
package eu.garvenia.securefields.config

import eu.garvenia.securefields.VaultFieldView

public data class VaultFieldConfig(
    val view: VaultFieldView? = null,
    val placeholder: String? = null,
    val contentDescription: String? = null
)
