package eu.garvenia.securefields.internal

import eu.garvenia.securefields.model.Brand

/**
 * Snapshot of the brand selection: the [supportedBrands], the [matchedBrands],
 * the user's [userSelection] and the [selectedBrand], if any.
 */
internal data class BrandSelectionState(
    val supportedBrands: List<Brand>,
    val matchedBrands: List<Brand>,
    val userSelection: Brand?,
    val selectedBrand: Brand?,
)
