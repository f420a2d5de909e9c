/*
 * Holds a list of Brand values as one immutable data-class payload.
 */
package eu.garvenia.securefields.events

import eu.garvenia.securefields.model.Brand

data class BrandDetectedPayload(
    val brands: List<Brand>
)
