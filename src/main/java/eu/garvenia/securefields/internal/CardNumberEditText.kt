package eu.garvenia.securefields.internal

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText

/**
 * An [EditText] carrying a [TextWatcher] that reformats the card number as digits
 * are entered: the grouping comes from the current [BrandDescription] template,
 * the caret is preserved across the reflow, and the total length is capped to the
 * brand's allowed lengths.
 *
 * [onDigitsChanged] receives the raw digits after each edit.
 */
internal class CardNumberEditText(context: Context) : EditText(context) {

    private var isFormatting = false
    private var brandDesc: BrandDescription? = null
    var onDigitsChanged: ((String) -> Unit)? = null

    init {
        setRawInputType(InputType.TYPE_CLASS_NUMBER)
        updateFilter()
        addTextChangedListener(Watcher())
    }

    /** Applies a new grouping template, re-filtering the length and reflowing in place. */
    fun updateBrandDescription(desc: BrandDescription?) {
        if (desc == brandDesc) return
        brandDesc = desc
        updateFilter()
        // Reformat current content to the new pattern.
        val digits = rawDigits
        val formatted = CardNumberFormatter.format(digits, desc)
        if (text.toString() != formatted) {
            // The flag keeps the watcher from treating this programmatic reflow as a user edit and
            // reformatting it again.
            isFormatting = true
            setText(formatted)
            setSelection(formatted.length)
            isFormatting = false
        }
    }

    /** The digits currently in the field (spaces stripped). */
    val rawDigits: String get() = text.toString().filter { it.isDigit() }

    /** Luhn/length validity of the current digits against the active brand. */
    val isValid: Boolean get() = CardNumberFormatter.isValid(rawDigits, brandDesc)

    private fun updateFilter() {
        val max = CardNumberFormatter.maxFormattedLength(brandDesc)
        // The cap counts the spaces the template inserts, not just digits; default 16 digits give
        // 19 characters.
        filters = arrayOf(InputFilter.LengthFilter(max))
    }

    private inner class Watcher : TextWatcher {
        private var digitCountAtCursor = 0

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            if (!isFormatting) {
                // Counts digits up to the end of the inserted text, so after the reflow the caret
                // lands after the same digits even though spaces moved.
                digitCountAtCursor = s.toString().take(start + count).count { it.isDigit() }
            }
        }

        override fun afterTextChanged(e: Editable) {
            if (isFormatting) return
            isFormatting = true

            val raw = e.toString()
            val digits = raw.filter { it.isDigit() }
            val formatted = CardNumberFormatter.format(digits, brandDesc)

            // Replacing the whole Editable re-enters the watcher; isFormatting makes that nested
            // afterTextChanged return at once.
            e.replace(0, e.length, formatted)

            // Restore caret so it points after the same number of digits.
            val newCursor = CardNumberFormatter.cursorAfterNDigits(formatted, digitCountAtCursor)
                .coerceAtMost(formatted.length)
            setSelection(newCursor)

            isFormatting = false
            // Called after the flag is cleared, with the digits before trimming, so the callback
            // may see more digits than the field shows.
            onDigitsChanged?.invoke(digits)
        }
    }
}
