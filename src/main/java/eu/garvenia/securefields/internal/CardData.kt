package eu.garvenia.securefields.internal

/** The card details entered in the secure fields. */
internal data class CardData(
    val number: String,
    val expiryMonth: String,
    val expiryYear: String,
    val cvv: String,
    val holderName: String?,
    val isBirthdate: Boolean = false,
)
