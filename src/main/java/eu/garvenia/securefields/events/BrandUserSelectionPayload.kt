/*
 * Pairs one selected Brand with a separate list of matched Brand values.
 */
package eu.garvenia.securefields.events

import eu.garvenia.securefields.model.Brand

data class BrandUserSelectionPayload(
    val selected: Brand,
    val matchedBrands: List<Brand>
)
