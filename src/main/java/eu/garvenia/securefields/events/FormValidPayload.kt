/*
 * Pairs a required hasErrors flag with a per-VaultFieldName FieldState map, empty by default.
 */
package eu.garvenia.securefields.events

import eu.garvenia.securefields.model.VaultFieldName

data class FormValidPayload(
    val hasErrors: Boolean,
    val fields: Map<VaultFieldName, FieldState> = emptyMap()
)
