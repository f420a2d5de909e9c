/*
 * Describes one card scheme: its Brand, number and CVV lengths, CVV type and whether a Luhn check
 * applies.
 */
package eu.garvenia.securefields.internal

import eu.garvenia.securefields.model.Brand

internal data class BrandDescription(
    val scheme: String,
    val brand: Brand,
    val format: List<Int>,
    val lengths: List<Int>,
    val cvvLengths: List<Int>,
    val cvvType: String,
    val luhn: Boolean,
) {
    /**
     * Throws if cvvLengths is empty.
     */
    val maxCvvLength: Int get() = cvvLengths.max()

    val isBirthdate: Boolean get() = cvvType == "birthdate"
}
