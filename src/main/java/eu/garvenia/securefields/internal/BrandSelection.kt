/*
 * Tracks which supported brands the card number matched and which brand the user picked, and
 * derives the brand in effect from both. The setters update the two fields, state recomputes the
 * choice on every read, and reset clears both.
 */
package eu.garvenia.securefields.internal

import eu.garvenia.securefields.model.Brand

internal class BrandSelection(private val supportedBrands: List<Brand>) {

    private var matchedBrands: List<Brand> = emptyList()
    private var userSelection: Brand? = null

    val state: BrandSelectionState get() =
        BrandSelectionState(
            supportedBrands = supportedBrands,
            matchedBrands = matchedBrands,
            userSelection = userSelection,
            selectedBrand = computeSelectedBrand(),
        )

    /**
     * A user pick wins while nothing is matched or while it is among the matches. Example: with
     * matches [VISA] and pick MAESTRO, the result is VISA.
     */
    private fun computeSelectedBrand(): Brand? {
        if (userSelection == null) {
            return matchedBrands.firstOrNull() ?: supportedBrands.firstOrNull()
        }
        if (matchedBrands.isEmpty() || matchedBrands.contains(userSelection)) {
            return userSelection
        }
        return matchedBrands.firstOrNull()
    }

    fun setMatchedBrands(brands: List<Brand>) {
        // The result keeps supportedBrands' order and drops any brand that is not supported.
        matchedBrands = supportedBrands.filter { it in brands }
    }

    fun setUserBrandSelection(brand: Brand): Boolean {
        // && binds tighter than ||. An invalid pick clears the earlier one, and the result is true
        // only when the stored selection changed.
        val canBeAdded = matchedBrands.isEmpty() && supportedBrands.contains(brand) ||
                matchedBrands.contains(brand)
        val oldSelection = userSelection
        userSelection = if (canBeAdded) brand else null
        return userSelection != oldSelection
    }

    fun reset() {
        matchedBrands = emptyList()
        userSelection = null
    }
}
