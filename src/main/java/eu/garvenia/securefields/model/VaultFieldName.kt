/*
 * Ties each logical vault field to its frame name and looks fields up by that string.
 */
package eu.garvenia.securefields.model

/**
 * Logical field names in the vault.
 */
enum class VaultFieldName(val frameName: String) {
    CardNumber("cardNumber"),
    HolderName("holderName"),
    ExpDate("expDate"),
    Cvv("cvv");

    companion object {
        fun fromFrameName(name: String): VaultFieldName? {
            // Returns null when no frame name matches exactly, since the comparison is
            // case-sensitive.
            return entries.find { it.frameName == name }
        }
    }
}
