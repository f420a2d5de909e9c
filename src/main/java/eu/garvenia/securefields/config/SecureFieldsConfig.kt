/*
 * Groups the brands, brand selector flag, field settings and optional styles.
 */
package eu.garvenia.securefields.config

import eu.garvenia.securefields.model.Brand

public data class SecureFieldsConfig(
    val brands: List<Brand>,
    val brandSelector: Boolean = false,
    val fields: SecureFieldsFieldsConfig,
    val styles: VaultStyles? = null
)
