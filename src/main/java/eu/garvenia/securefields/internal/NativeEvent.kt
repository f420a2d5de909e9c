/*
 * The closed set of events NativeFieldsManager hands to the SDK instance. Because the class is
 * sealed, a when over NativeEvent can cover every case without an else branch. Ready and
 * BrandNotDetected carry no data, so each is a single object. A field change carries both the
 * changed field's state and the state of all fields.
 */
package eu.garvenia.securefields.internal

import eu.garvenia.securefields.events.FieldState
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.VaultFieldName

/** Events the [NativeFieldsManager] emits to the SDK instance. */
internal sealed class NativeEvent {
    data object Ready : NativeEvent()

    /** [type] is "focus", "blur" or "change". */
    data class FieldChange(
        val type: String,
        val fieldName: VaultFieldName,
        val state: FieldState,
        val allFields: Map<VaultFieldName, FieldState>,
    ) : NativeEvent()

    data class FormValid(
        val hasErrors: Boolean,
        val fields: Map<VaultFieldName, FieldState>,
    ) : NativeEvent()

    data class BrandDetected(val brands: List<Brand>) : NativeEvent()

    data object BrandNotDetected : NativeEvent()

    data class BrandUserSelection(
        val selected: Brand,
        val matchedBrands: List<Brand>,
    ) : NativeEvent()
}
