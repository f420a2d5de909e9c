/*
 * Accepts a card holder name and reports the trimmed text and its validity after every edit. The
 * watcher and isValid both run the same companion check. After trimming, the length must be 2 to
 * 255, and every character must be a Latin letter, accented ones included, or a space, period,
 * comma, apostrophe, semicolon or hyphen.
 */
package eu.garvenia.securefields.internal

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText

/**
 * Holder name input field — no formatting, just validation for length (2..255) and allowed characters.
 */
class HolderNameEditText(context: Context) : EditText(context) {

    var onValueChanged: ((String, Boolean) -> Unit)? = null

    init {
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PERSON_NAME or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // The filter counts the untrimmed text, so leading and trailing spaces also use up the 255
        // characters.
        filters = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))
        addTextChangedListener(Watcher())
    }

    /**
     * Surrounding spaces are dropped, so " Al " is reported as Al and meets the two-character
     * minimum.
     */
    val rawValue: String get() = text.toString().trim()

    val isValid: Boolean get() = isValidHolderName(rawValue)

    private inner class Watcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(e: Editable) {
            val v = e.toString().trim()
            onValueChanged?.invoke(v, isValidHolderName(v))
        }
    }

    companion object {
        private const val MIN_LENGTH = 2
        private const val MAX_LENGTH = 255

        /**
         * The accented ranges skip the multiplication and division signs, and digits and letters
         * of other scripts fail the match.
         */
        private val ALLOWED_CHARS = Regex(
            "^[A-Za-zÀ-ÖØ-öø-ÿÆæŒœß .,';\\-]+$",
        )

        private fun isValidHolderName(value: String): Boolean {
            val trimmed = value.trim()
            if (trimmed.length !in MIN_LENGTH..MAX_LENGTH) return false
            return ALLOWED_CHARS.matches(trimmed)
        }
    }
}
