/*
 * Types into the four card fields through TestHost under Robolectric and checks what the fields
 * show and which events they emit. It covers number grouping and the length cap, each field's
 * validity rule, a CVV length that follows the detected brand, and a brand that swaps the CVV for
 * a date picker. Brand detection ends asynchronously, so the tests wait with idleUntil for
 * brandDetected before asserting anything that depends on the brand.
 */
package eu.garvenia.securefields

import android.app.DatePickerDialog
import android.content.DialogInterface
import eu.garvenia.securefields.events.FieldStatePayload
import eu.garvenia.securefields.events.FormValidPayload
import eu.garvenia.securefields.internal.CardNumberEditText
import eu.garvenia.securefields.internal.CvvEditText
import eu.garvenia.securefields.internal.ExpiryEditText
import eu.garvenia.securefields.internal.HolderNameEditText
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.SubmitResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.VaultGatewayStub

@RunWith(RobolectricTestRunner::class)
class CardEntryTest {

    /**
     * Returns the last change payload for the named field. Kotlin's last with a predicate throws
     * NoSuchElementException if no such change was emitted.
     */
    private fun TestHost.lastChange(field: String) =
        events.filter { it.first == "change" }.map { it.second as FieldStatePayload }.last { it.fieldName == field }

    /**
     * Reads the latest formValid payload, which reflects the form after the most recent edit.
     */
    private fun TestHost.hasErrors() = last<FormValidPayload>("formValid").hasErrors

    @Test
    fun `card number groups, caps, validates and reports focus, changes and form validity`() {
        val host = TestHost()
        val number = host.field<CardNumberEditText>()
        number.requestFocus()
        assertEquals("cardNumber", host.last<FieldStatePayload>("focus").fieldName)
        assertEquals(true, host.last<FieldStatePayload>("focus").touched)

        // Twenty digits are typed, but the field keeps sixteen, grouped in fours. The change
        // emitted before the brand is known reports the number as invalid with error "format".
        // Once brandDetected arrives, the same number reports valid with no error.
        number.setText("41111111111111119999")
        assertEquals("4111 1111 1111 1111", number.text.toString())
        assertEquals(FieldStatePayload("cardNumber", false, 16, true, "format"), host.lastChange("cardNumber").copy(fields = emptyMap()))
        idleUntil { "brandDetected" in host.names() }
        assertEquals(true, host.lastChange("cardNumber").valid)
        assertEquals(null, host.lastChange("cardNumber").error)

        // Moving focus to the holder name blurs the card number.
        host.field<HolderNameEditText>().requestFocus()
        assertEquals("cardNumber", host.last<FieldStatePayload>("blur").fieldName)
        host.field<HolderNameEditText>().setText("Ada Lovelace")
        host.field<ExpiryEditText>().setText("1239")
        // With the CVV still empty the form has errors. Filling the CVV clears them, and changing
        // the number to another sixteen digits brings them back.
        assertTrue(host.hasErrors())
        host.field<CvvEditText>().setText("123")
        assertFalse(host.hasErrors())
        number.setText("4111111111111112")
        assertTrue(host.hasErrors())
    }

    @Test
    fun `holder name and expiry follow their rules`() {
        val host = TestHost()
        val name = host.field<HolderNameEditText>()
        // Each pair holds a text and its expected validity. The text doubles as the assertion
        // message, so a failure names the input. A single letter and a name with digits fail,
        // while accents, an apostrophe, a hyphen and 255 characters pass.
        for ((text, valid) in listOf("A" to false, "Zoë O'Brien-Smith" to true, "R2D2" to false, "x".repeat(255) to true)) {
            name.setText(text)
            assertEquals(text, valid, host.lastChange("holderName").valid)
        }
        val expiry = host.field<ExpiryEditText>()
        // Each triple holds what is typed, what is shown and the expected validity. Four digits
        // gain a slash after the month, a dash becomes a slash, and "12/3" stays incomplete and
        // invalid. Month 13 is invalid, and so is 01/20, which is in the past.
        for ((typed, shown, valid) in listOf(
            Triple("1239", "12/39", true), Triple("0120", "01/20", false), Triple("1339", "13/39", false),
            Triple("12/3", "12/3", false), Triple("12-39", "12/39", true),
        )) {
            expiry.setText(typed)
            assertEquals(shown, expiry.text.toString())
            assertEquals(typed, valid, host.lastChange("expDate").valid)
        }
    }

    @Test
    fun `cvv length follows the brand`() {
        val host = TestHost()
        val cvv = host.field<CvvEditText>()
        // The number NetworkJobsTest detects as AMEX; with it a four-digit CVV is valid.
        host.field<CardNumberEditText>().setText("378282246310005")
        idleUntil { "brandDetected" in host.names() }
        cvv.setText("1234")
        assertEquals(true, host.lastChange("cvv").valid)

        host.field<CardNumberEditText>().setText("4111111111111111")
        // The count reaches two only once the new number's brand is detected, so the CVV limit has
        // changed before the next entry is typed.
        idleUntil { host.events.count { it.first == "brandDetected" } == 2 }
        cvv.setText("1234")
        assertEquals("123", cvv.text.toString())
        assertEquals(true, host.lastChange("cvv").valid)
    }

    @Test
    fun `a birth-date brand picks a date instead of a cvv and returns it on success`() {
        val host = TestHost(TestHost.allFields(brands = listOf(Brand.VISA, Brand.ONEY)))
        val number = host.field<CardNumberEditText>()
        // Eight digits are typed first so that detection finishes before the full nineteen-digit
        // number is typed. That number is then grouped 4-4-4-4-3.
        number.setText("60341234")
        idleUntil { "brandDetected" in host.names() }
        number.setText("6034123456789012340")
        assertEquals("6034 1234 5678 9012 340", number.text.toString())
        host.field<ExpiryEditText>().setText("1239")
        host.field<HolderNameEditText>().setText("Ada Lovelace")

        val cvv = host.field<CvvEditText>()
        // With this brand the CVV field shows a "Birth date" hint and opens a DatePickerDialog
        // when clicked.
        assertEquals("Birth date", cvv.hint)
        cvv.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so month 4 is May and the field shows "1990-05-17".
        picker.updateDate(1990, 4, 17)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("1990-05-17", cvv.text.toString())
        assertFalse(host.hasErrors())

        val result = call { host.sdk.submit() } as SubmitResult.Success
        assertEquals("1990-05-17", result.birthDate)
        // The date comes back in the result, and the tokenize request sent to VaultGatewayStub has
        // no cvv key.
        assertFalse(VaultGatewayStub.tokenizeRequests.last().has("cvv"))
    }
}
