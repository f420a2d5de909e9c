package eu.garvenia.securefields.model

/**
 * Card information detected from the card number.
 */
data class CardInfo(
    val detectedBrands: List<Brand> = emptyList(),
    val bin: String = "",
    val lastFourDigits: String = ""
)
