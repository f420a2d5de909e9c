package eu.garvenia.securefields.internal

/**
 * Pure formatting/validation logic for the card number field.
 *
 * Handles:
 *   - default 4-4-4-4 grouping
 *   - grouping and lengths from a [BrandDescription]
 *   - Luhn validation
 */
internal object CardNumberFormatter {

    private val DEFAULT_FORMAT = listOf(4, 4, 4, 4)
    private val DEFAULT_LENGTHS = listOf(16)

    /**
     * Formats [digits] (raw, no spaces) using the grouping pattern from [desc].
     * Excess digits beyond the maximum allowed length are discarded.
     */
    fun format(digits: String, desc: BrandDescription?): String {
        val groups = desc?.format ?: DEFAULT_FORMAT
        val lengths = desc?.lengths ?: DEFAULT_LENGTHS
        // max() throws on an empty list, so lengths must never be empty.
        val maxLen = lengths.max()

        // Digits beyond the longest allowed length are dropped here, before grouping.
        val trimmed = digits.take(maxLen)
        return buildString {
            var pos = 0
            var gIdx = 0
            while (pos < trimmed.length) {
                // Digits past the template's groups reuse the last group size, so a 3-group
                // template still covers longer numbers.
                val groupSize = if (gIdx < groups.size) groups[gIdx] else groups.last()
                repeat(groupSize) {
                    if (pos < trimmed.length) {
                        append(trimmed[pos])
                        pos++
                    }
                }
                // A space goes only between groups, never after the last digit, so the output has
                // no trailing space.
                if (pos < trimmed.length) append(' ')
                gIdx++
            }
        }
    }

    /** Maximum formatted string length for the given description (used as EditText filter). */
    fun maxFormattedLength(desc: BrandDescription?): Int {
        val lengths = desc?.lengths ?: DEFAULT_LENGTHS
        val maxLen = lengths.max()
        // Format a full string of zeros to get exact max char length
        return format("0".repeat(maxLen), desc).length
    }

    /** Number of digit characters in [formatted] up to position [cursor]. */
    fun digitsBeforeCursor(formatted: String, cursor: Int): Int =
        formatted.take(cursor).count { it.isDigit() }

    /** Position in [formatted] just after the [n]-th digit character. */
    fun cursorAfterNDigits(formatted: String, n: Int): Int {
        // No digits before the caret means the caret belongs at the start.
        if (n <= 0) return 0
        var count = 0
        for ((idx, ch) in formatted.withIndex()) {
            if (ch.isDigit()) {
                count++
                if (count == n) return idx + 1
            }
        }
        // Asking for more digits than exist puts the caret at the end.
        return formatted.length
    }

    /**
     * Returns `true` when [digits] passes validation for [desc]:
     *  - If [desc] is null (unknown brand) the digits are not valid.
     *  - The digit count must be one of the allowed lengths.
     *  - If the brand requires it, the Luhn mod-10 checksum must pass.
     */
    fun isValid(digits: String, desc: BrandDescription?): Boolean {
        if (desc == null) return false // brand not yet detected
        // Length is checked before Luhn, so a passing checksum at a disallowed length is still
        // invalid.
        if (digits.length !in desc.lengths) return false
        if (!desc.luhn) return true
        return luhn(digits)
    }

    /** Standard Luhn mod-10 checksum. */
    private fun luhn(digits: String): Boolean {
        // An empty string would sum to 0 and pass, so it is rejected explicitly.
        if (digits.isEmpty()) return false
        var sum = 0
        var alternate = false
        for (i in digits.length - 1 downTo 0) {
            var n = digits[i] - '0'
            if (alternate) {
                n *= 2
                // Doubling digits 5–9 yields 10–18; subtracting 9 equals summing their two digits,
                // e.g. 7 gives 14 then 5.
                if (n > 9) n -= 9
            }
            sum += n
            alternate = !alternate
        }
        return sum % 10 == 0
    }
}
