/*
 * Collects either a card security code or a birth date in one field, and setBrandDescription picks
 * the mode from the brand's isBirthdate and maxCvvLength. In PIN mode, typed digits pass through
 * the text watcher, which reports each value to onValueChanged with a flag that becomes true once
 * the length equals maxLen. In birthdate mode typing is disabled; a tap opens a date picker, whose
 * choice is written as YYYY-MM-DD and checked with isValidDate. The mode setup, the watcher and
 * the picker share isBirthdate, maxLen and pinHint, so the mode flag must change before the text
 * is cleared.
 */
package eu.garvenia.securefields.internal

import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import java.util.Calendar

/**
 * CVV input field. Shows a numeric PIN field for CVV,
 * but switches to a date picker when the brand
 * has [BrandDescription.isBirthdate] = true.
 */
internal class CvvEditText(context: Context) : EditText(context) {

    /**
     * Receives the current value and whether it is complete: the watcher calls it in PIN mode, and
     * setBrandDescription and the picker callback call it in birthdate mode.
     */
    var onValueChanged: ((String, Boolean) -> Unit)? = null

    private var isBirthdate = false
    /**
     * Starts at 3, the limit used when no brand is set, and is also the length at which a PIN
     * value counts as valid.
     */
    private var maxLen = 3
    /**
     * Holds the PIN-mode hint while the birthdate hint replaces it; it is null until the first
     * switch into birthdate mode, so applyPinMode clears the hint at construction.
     */
    private var pinHint: CharSequence? = null

    init {
        applyPinMode()
        addTextChangedListener(Watcher())
    }

    fun setBrandDescription(desc: BrandDescription?) {
        // A null description gives PIN mode with a three-digit limit.
        val newBirthdate = desc?.isBirthdate ?: false
        val newMaxLen    = desc?.maxCvvLength ?: 3
        val typeChanged  = newBirthdate != isBirthdate

        if (typeChanged && newBirthdate) {
            pinHint = hint  // save CVV hint before replacing it
        }

        // The flag changes before setText so the watcher sees the new mode: entering birthdate
        // mode, it skips the cleared value; returning to PIN mode, it reports the empty value
        // itself.
        isBirthdate = newBirthdate
        maxLen      = newMaxLen

        if (typeChanged) {
            setText("")
            // The watcher ignores birthdate mode, so the cleared value is reported here.
            if (isBirthdate) onValueChanged?.invoke("", false)
            if (isBirthdate) applyBirthdateMode() else applyPinMode()
        } else if (!isBirthdate) {
            // When the mode stays PIN, only the length limit is replaced, and the current text and
            // input type stay as they are.
            filters = arrayOf(InputFilter.LengthFilter(maxLen))
        }
    }

    /**
     * Returns the text as shown: digits in PIN mode, and YYYY-MM-DD or empty in birthdate mode.
     */
    val rawValue: String get() = text.toString()

    val isBirthdateMode: Boolean get() = isBirthdate

    // -------------------------------------------------------------------------
    // Mode setup
    // -------------------------------------------------------------------------

    private fun applyPinMode() {
        inputType    = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters      = arrayOf(InputFilter.LengthFilter(maxLen))
        // Restores touch focus and removes the click listener, so taps place the cursor for typing
        // instead of opening the picker.
        isFocusableInTouchMode = true
        setOnClickListener(null)
        hint = pinHint
    }

    private fun applyBirthdateMode() {
        // TYPE_NULL and no touch focus keep the keyboard away, so taps reach the click listener;
        // filters are emptied because only the picker sets the ten-character date.
        inputType = InputType.TYPE_NULL
        filters   = arrayOf()
        isFocusableInTouchMode = false

        setOnClickListener { showDatePicker() }
        hint = "Birth date"
    }

    // -------------------------------------------------------------------------
    // Date picker
    // -------------------------------------------------------------------------

    private fun showDatePicker() {
        val cal = Calendar.getInstance()

        // Pre-fill from existing value if already set (stored as "YYYY-MM-DD")
        val existing = rawValue
        // Only a ten-character value is parsed, and runCatching swallows any parse failure so the
        // picker opens on today. For 1990-07-15, the calendar gets year 1990, month index 6 and
        // day 15.
        if (existing.length == 10) {
            runCatching {
                cal.set(
                    existing.substring(0, 4).toInt(),
                    existing.substring(5, 7).toInt() - 1,
                    existing.substring(8, 10).toInt(),
                )
            }
        }

        DatePickerDialog(
            context,
            { _, year, month, day ->
                val value = "%04d-%02d-%02d".format(year, month + 1, day)
                // The picker's month is zero-based, so month 6 is written as 07. Because the
                // watcher returns early in birthdate mode, setText does not reach onValueChanged,
                // which is why the next line calls it directly.
                setText(value)
                onValueChanged?.invoke(value, isValidDate(value))
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
        ).also { dialog ->
            // Max date = now
            dialog.datePicker.maxDate = System.currentTimeMillis() - 1_000L
        }.show()
    }

    /**
     * Parses YYYY-MM-DD by fixed positions and accepts a date strictly before now and strictly
     * after the same moment 150 years ago; any parse error gives false. For 1990-07-15 the fields
     * are 1990, 7 and 15, and the result is true.
     */
    private fun isValidDate(value: String): Boolean {
        if (value.length != 10) return false
        return runCatching {
            val year  = value.substring(0, 4).toInt()
            val month = value.substring(5, 7).toInt()
            val day   = value.substring(8, 10).toInt()
            val now   = Calendar.getInstance()
            val limit = Calendar.getInstance().apply { add(Calendar.YEAR, -150) }
            val date  = Calendar.getInstance().apply { set(year, month - 1, day) }
            month in 1..12 && day in 1..31 && date.before(now) && date.after(limit)
        }.getOrDefault(false)
    }

    // -------------------------------------------------------------------------
    // TextWatcher (PIN mode only)
    // -------------------------------------------------------------------------

    private inner class Watcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        // No masking or formatting; the value counts as valid once it reaches maxLen.
        override fun afterTextChanged(e: Editable) {
            // In birthdate mode the picker callback and setBrandDescription report values, so the
            // watcher stays silent.
            if (isBirthdate) return
            val v = e.toString()
            onValueChanged?.invoke(v, v.length == maxLen)
        }
    }
}
