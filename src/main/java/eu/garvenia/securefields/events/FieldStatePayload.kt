/*
 * Describes one field named by string; valid, length and touched need explicit arguments, even
 * when null, while error and the map default.
 */
package eu.garvenia.securefields.events

import eu.garvenia.securefields.model.VaultFieldName

data class FieldStatePayload(
    val fieldName: String,
    val valid: Boolean?,
    val length: Int?,
    val touched: Boolean?,
    val error: String? = null,
    val fields: Map<VaultFieldName, FieldState> = emptyMap()
)
