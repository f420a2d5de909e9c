/*
 * Turns typed digits into an MM/YY expiry string and reports month, year and validity after each
 * edit. The watcher strips non-digits, keeps four, and inserts the slash once there are three or
 * more. It then rewrites the whole text, moves the cursor to the end, splits the text with
 * rawValue and checks it with isValid. isFormatting stops the watcher from handling the change
 * made by its own replace call.
 */
package eu.garvenia.securefields.internal

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import java.util.Calendar

/**
 * Expiry date input field with auto-formatting (MM/YY) and expiry date validation.
 */
class ExpiryEditText(context: Context) : EditText(context) {

    var onValueChanged: ((month: String, year: String, isValid: Boolean) -> Unit)? = null

    private var isFormatting = false

    init {
        setRawInputType(InputType.TYPE_CLASS_NUMBER)
        // Five characters fit two month digits, the slash and two year digits.
        filters = arrayOf(InputFilter.LengthFilter(5)) // "MM/YY"
        addTextChangedListener(Watcher())
    }

    /**
     * Splits by position: "12/27" gives ("12", "27"), while "12/2" gives ("12", ""), so a partial
     * year reads as empty and fails validation.
     */
    val rawValue: Pair<String, String> get() {
        val t = text.toString()
        return when {
            t.length >= 5 -> t.substring(0, 2) to t.substring(3, 5)
            t.length >= 2 -> t.substring(0, 2) to ""
            else -> t to ""
        }
    }

    private inner class Watcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(e: Editable) {
            if (isFormatting) return
            isFormatting = true

            val digits = e.toString().filter { it.isDigit() }.take(4)
            val formatted = when {
                // Typing 1227 becomes 12/27, and two digits such as 12 get no slash yet, so
                // deleting the third digit also removes the slash.
                digits.length >= 3 -> "${digits.take(2)}/${digits.drop(2)}"
                else -> digits
            }

            e.replace(0, e.length, formatted)
            setSelection(text.length)

            val (month, year) = rawValue
            onValueChanged?.invoke(month, year, isValid(month, year))

            isFormatting = false
        }
    }

    /**
     * Compares against the current two-digit year and month. If now is month 5 of a year ending in
     * 27, then 05/27 is valid and 04/27 is not, so a card counts as valid through its whole expiry
     * month.
     */
    private fun isValid(month: String, year: String): Boolean {
        val m = month.toIntOrNull() ?: return false
        val y = year.toIntOrNull() ?: return false
        if (m !in 1..12) return false
        val now = Calendar.getInstance()
        val nowYear = now.get(Calendar.YEAR) % 100
        val nowMonth = now.get(Calendar.MONTH) + 1
        return y > nowYear || (y == nowYear && m >= nowMonth)
    }
}
