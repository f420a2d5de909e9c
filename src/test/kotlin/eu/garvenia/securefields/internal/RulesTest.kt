/*
 * Checks the card rules on their own, without an SDK instance. The rules covered are number
 * formatting and validation from brand descriptions looked up by scheme name, scheme-to-brand
 * mapping, the brand selection state and the CVV field's switch into birth-date mode. Robolectric
 * is used because CvvEditText is an Android view.
 */
package eu.garvenia.securefields.internal

import eu.garvenia.securefields.model.Brand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val visa = ALL_BRAND_DESCRIPTIONS.getValue("VISA")
    private val amex = ALL_BRAND_DESCRIPTIONS.getValue("AMERICAN_EXPRESS")
    private val maestro = ALL_BRAND_DESCRIPTIONS.getValue("MAESTRO")
    private val oney = ALL_BRAND_DESCRIPTIONS.getValue("ONEY")

    @Test
    fun `card numbers are grouped by the brand's template and trimmed to its longest length`() {
        // With no brand, the number is grouped in fours and cut to 16 digits. Amex groups 4-6-5
        // and cuts to 15 digits, and Maestro keeps all 19 digits.
        assertEquals("4111 1111 1111 1111", CardNumberFormatter.format("41111111111111119", null))
        assertEquals("3782 822463 10005", CardNumberFormatter.format("3782822463100059", amex))
        assertEquals("6759 0000 0000 0000 005", CardNumberFormatter.format("6759000000000000005", maestro))
        assertEquals("", CardNumberFormatter.format("", visa))
        // The lengths count spaces: 16 digits in four groups give 19 characters, Amex gives 15
        // plus two spaces, or 17, and Oney gives 19 digits plus four spaces, or 23.
        assertEquals(listOf(19, 17, 23), listOf(null, amex, oney).map { CardNumberFormatter.maxFormattedLength(it) })
        // Only digits are counted, and spaces are skipped. After 5 digits of "4111 1111" the
        // cursor sits at 6, and a count past the end gives the string's length, 9.
        assertEquals(listOf(0, 6, 9), listOf(0, 5, 99).map { CardNumberFormatter.cursorAfterNDigits("4111 1111", it) })
    }

    @Test
    fun `a card number is valid only for a known brand, an allowed length and a passing Luhn sum`() {
        // 4222222222222 is a valid 13-digit Visa. A null brand fails even with a passing Luhn sum,
        // a final 2 breaks the sum, and 14 digits is not a Visa length.
        assertTrue(CardNumberFormatter.isValid("4111111111111111", visa))
        assertTrue(CardNumberFormatter.isValid("4222222222222", visa))
        assertFalse(CardNumberFormatter.isValid("4111111111111111", null))
        assertFalse(CardNumberFormatter.isValid("4111111111111112", visa))
        assertFalse(CardNumberFormatter.isValid("41111111111111", visa))
        // 6200000000000001 fails the Luhn sum (1 + 2 + 12→3 = 6), yet it is valid for UnionPay.
        assertTrue(CardNumberFormatter.isValid("6200000000000001", ALL_BRAND_DESCRIPTIONS.getValue("UNIONPAY")))
    }

    @Test
    fun `scheme names map to the supported brands' descriptions`() {
        // VISA is kept. CARTE_BANCAIRE is dropped because Brand.CB is not in the supported list,
        // and NOPE matches no description.
        assertEquals(listOf(visa), filterBrandDescriptions(listOf("VISA", "CARTE_BANCAIRE", "NOPE"), listOf(Brand.VISA, Brand.AMEX)))
        assertEquals("CARTE_BANCAIRE", schemeFor(Brand.CB))
    }

    @Test
    fun `brand selection follows the matches and the user's valid choice`() {
        val selection = BrandSelection(listOf(Brand.VISA, Brand.CB, Brand.MASTERCARD))
        // With nothing matched, the first supported brand is selected.
        assertEquals(Brand.VISA, selection.state.selectedBrand)
        selection.setMatchedBrands(listOf(Brand.CB, Brand.AMEX, Brand.VISA))
        // Matches keep the supported list's order and are limited to supported brands, so AMEX is
        // dropped and VISA comes before CB.
        assertEquals(listOf(Brand.VISA, Brand.CB), selection.state.matchedBrands)

        // Returns true only when something changes. Choosing the unmatched MASTERCARD reports a
        // change and clears the user selection.
        assertTrue(selection.setUserBrandSelection(Brand.CB))
        assertFalse(selection.setUserBrandSelection(Brand.CB))
        assertEquals(Brand.CB, selection.state.selectedBrand)
        assertTrue(selection.setUserBrandSelection(Brand.MASTERCARD))
        assertEquals(null, selection.state.userSelection)

        selection.setUserBrandSelection(Brand.CB)
        // A single match overrides the user's choice. With no matches, the user's CB choice is
        // selected again, and reset restores the initial state.
        selection.setMatchedBrands(listOf(Brand.MASTERCARD))
        assertEquals(Brand.MASTERCARD, selection.state.selectedBrand)
        selection.setMatchedBrands(emptyList())
        assertEquals(Brand.CB, selection.state.selectedBrand)
        selection.reset()
        assertEquals(BrandSelectionState(listOf(Brand.VISA, Brand.CB, Brand.MASTERCARD), emptyList(), null, Brand.VISA), selection.state)
    }

    @Test
    fun `cvv switches between pin and birth-date modes, clearing the other mode's value`() {
        val cvv = CvvEditText(RuntimeEnvironment.getApplication())
        val reports = mutableListOf<Pair<String, Boolean>>()
        cvv.onValueChanged = { value, valid -> reports += value to valid }
        cvv.hint = "CVV"
        cvv.setText("12")
        cvv.setBrandDescription(amex)
        // Once Amex is the brand, typed input is cut to four digits and reported as valid.
        cvv.setText("12345")
        assertEquals("1234" to true, reports.last())

        // A birth-date brand clears the value, reports it as empty and invalid, and swaps the
        // hint. Going back to Visa clears the value again and restores the hint that was set
        // earlier.
        cvv.setBrandDescription(oney)
        assertEquals("" to true, cvv.rawValue to cvv.isBirthdateMode)
        assertEquals("" to false, reports.last())
        assertEquals("Birth date", cvv.hint)
        cvv.setBrandDescription(visa)
        assertEquals("" to false, cvv.rawValue to cvv.isBirthdateMode)
        assertEquals("CVV", cvv.hint)
        assertEquals("" to false, reports.last())
    }
}
