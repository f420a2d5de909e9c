/*
 * Per-field settings: only cvv is required, and the other three may be null.
 */
package eu.garvenia.securefields.config

public data class SecureFieldsFieldsConfig(
    val cardNumber: VaultFieldConfig? = null,
    val holderName: VaultFieldConfig? = null,
    val expDate: VaultFieldConfig? = null,
    val cvv: VaultFieldConfig
)
