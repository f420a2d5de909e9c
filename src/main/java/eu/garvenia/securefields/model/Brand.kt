/*
 * Maps a card brand name onto a fixed set of brands, falling back to UNKNOWN for anything not
 * recognised.
 */
package eu.garvenia.securefields.model

/**
 * Card brand enum.
 */
enum class Brand {
    VISA, MASTERCARD, AMEX, CB, DISCOVER, DINERS, JCB, MAESTRO, UNIONPAY, ONEY, UNKNOWN;

    companion object {
        /**
         * Matching ignores case, so "visa" yields VISA, and aliases such as AMERICAN_EXPRESS
         * resolve too.
         */
        fun fromString(value: String): Brand = when (value.uppercase()) {
            "VISA" -> VISA
            "MASTERCARD" -> MASTERCARD
            "AMEX", "AMERICAN_EXPRESS" -> AMEX
            "CB", "CARTE_BANCAIRE" -> CB
            "DISCOVER" -> DISCOVER
            "DINERS", "DINERS_CLUB" -> DINERS
            "JCB" -> JCB
            "MAESTRO" -> MAESTRO
            "UNIONPAY" -> UNIONPAY
            "ONEY" -> ONEY
            else -> UNKNOWN
        }
    }
}
