/*
 * Covers the SDK's network-backed work against VaultGatewayStub: BIN lookup and the formats it
 * applies, choosing between the brands of a co-badged card, tokenizing on submit with its error
 * codes, and batched monitoring logs. The helpers fill the four fields number first, count events
 * by name, run the looper for a fixed time when no event marks the end of some work, and stop the
 * stub for the length of a block.
 */
package eu.garvenia.securefields

import android.os.Looper
import android.view.View
import android.widget.Spinner
import eu.garvenia.securefields.config.SecureFieldsFieldsConfig
import eu.garvenia.securefields.events.BrandDetectedPayload
import eu.garvenia.securefields.events.BrandUserSelectionPayload
import eu.garvenia.securefields.events.FieldStatePayload
import eu.garvenia.securefields.internal.CardNumberEditText
import eu.garvenia.securefields.internal.CvvEditText
import eu.garvenia.securefields.internal.ExpiryEditText
import eu.garvenia.securefields.internal.HolderNameEditText
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.SubmitResult
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.VaultGatewayStub

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {

    private fun TestHost.fill(number: String, expiry: String = "1239", cvv: String = "123") {
        field<CardNumberEditText>().setText(number)
        field<HolderNameEditText>().setText("Ada Lovelace")
        field<ExpiryEditText>().setText(expiry)
        field<CvvEditText>().setText(cvv)
    }

    private fun TestHost.count(name: String) = events.count { it.first == name }

    /** Runs the main looper for a while, for work whose end nothing reports. */
    private fun settle() {
        val end = System.currentTimeMillis() + 500
        idleUntil { System.currentTimeMillis() > end }
    }

    private fun <T> withStubDown(block: () -> T): T {
        VaultGatewayStub.stop()
        // The finally block restarts the stub even when the block throws, so later tests and hosts
        // find it running.
        try { return block() } finally { VaultGatewayStub.start() }
    }

    @Test
    fun `BIN lookup detects each brand, applies its format, and fails open`() {
        val host = TestHost()
        val number = host.field<CardNumberEditText>()
        // Each triple holds digits, the expected brand and the expected grouping; AMEX is grouped
        // 4-6-5.
        for ((digits, brand, shown) in listOf(
            Triple("4111111111111111", Brand.VISA, "4111 1111 1111 1111"),
            Triple("5555555555554444", Brand.MASTERCARD, "5555 5555 5555 4444"),
            Triple("378282246310005", Brand.AMEX, "3782 822463 10005"),
        )) {
            // Counting before setText lets the wait tell a new detection apart from earlier ones.
            val seen = host.count("brandDetected")
            number.setText(digits)
            idleUntil { host.count("brandDetected") > seen }
            assertEquals(listOf(brand), host.last<BrandDetectedPayload>("brandDetected").brands)
            assertEquals(shown, number.text.toString())
        }
        number.setText("99999999")
        // Digits that match no brand end in brandNotDetected.
        idleUntil { "brandNotDetected" in host.names() }
        // A lookup still in flight when the digits drop below 8 applies no brand.
        val seen = host.count("brandDetected")
        number.setText("41111111")
        // Cuts the number to four digits while the lookup for eight is still running; after settle
        // the brandDetected count is unchanged.
        number.setText("4111")
        settle()
        assertEquals(seen, host.count("brandDetected"))
        // An answer for 8 digits that lands after a 9th was typed still applies.
        number.setText("41111111")
        idle()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // Busy-waits until a task is queued on the main looper, which here is the lookup's answer
        // posted from another thread. check throws after ten seconds.
        while (looper.isIdle) check(System.currentTimeMillis() < end) { "timed out" }
        number.append("1")
        // Runs only that queued answer after the ninth digit was appended; the count still rises
        // by one.
        looper.runOneTask()
        assertEquals(seen + 1, host.count("brandDetected"))

        val offline = TestHost()
        // With the stub stopped, the lookup fails. No brand is detected, yet the number is still
        // grouped and all four fields still emit changes.
        withStubDown {
            offline.fill("4111111111111111")
            settle()
        }
        assertFalse("brandDetected" in offline.names())
        assertEquals("4111 1111 1111 1111", offline.field<CardNumberEditText>().text.toString())
        assertEquals(listOf("cardNumber", "holderName", "expDate", "cvv"),
            offline.events.filter { it.first == "change" }.map { (it.second as FieldStatePayload).fieldName }.distinct())
    }

    @Test
    fun `a co-badged card offers both brands and submits the chosen network`() {
        // brandSelector turns on the Spinner that lists the detected brands of a co-badged card.
        val host = TestHost(TestHost.allFields(brands = listOf(Brand.VISA, Brand.CB), brandSelector = true))
        host.fill("4970101234567893")
        idleUntil { "brandDetected" in host.names() }
        assertEquals(listOf(Brand.VISA, Brand.CB), host.last<BrandDetectedPayload>("brandDetected").brands)
        val picker = host.field<Spinner>()
        assertEquals(View.VISIBLE, picker.visibility)
        assertEquals(listOf("VISA", "CB"), (0 until picker.adapter.count).map { picker.adapter.getItem(it) })
        settle()
        // Detection alone emits no brandUserSelection; only a choice does.
        assertFalse("brandUserSelection" in host.names())

        picker.setSelection(1)
        // Choosing index 1 emits a selection of CB together with both matched brands. The submit
        // that follows sends the network name "CARTE_BANCAIRE".
        idleUntil { host.events.lastOrNull { it.first == "brandUserSelection" }?.second == BrandUserSelectionPayload(Brand.CB, listOf(Brand.VISA, Brand.CB)) }
        assertTrue(call { host.sdk.submit() } is SubmitResult.Success)
        assertEquals("CARTE_BANCAIRE", VaultGatewayStub.tokenizeRequests.last().getJSONObject("card").getString("selected_network"))

        // A selection made from code also emits brandUserSelection and moves the Spinner back to
        // position 0.
        host.sdk.setBrandSelection(Brand.VISA)
        idle()
        assertEquals(Brand.VISA, host.last<BrandUserSelectionPayload>("brandUserSelection").selected)
        assertEquals(0, picker.selectedItemPosition)
    }

    @Test
    fun `submit tokenizes a complete card`() {
        val host = TestHost()
        host.fill("4111111111111111")
        idleUntil { "brandDetected" in host.names() }
        val result = call { host.sdk.submit() } as SubmitResult.Success
        // The bin is the first eight digits. The two-digit expiry "39" is sent as year 2039.
        assertEquals("41111111", result.card?.bin)
        assertEquals("1111", result.card?.lastFourDigits)
        assertEquals(listOf("tokenizeStart", "tokenizeResult"), host.names().filter { it.startsWith("tokenize") })
        // tokenizeStart comes before tokenizeResult, and the tokenizeResult payload equals what
        // submit() returned.
        assertEquals(result, host.last<SubmitResult>("tokenizeResult"))
        val sent = VaultGatewayStub.tokenizeRequests.last()
        assertEquals("123", sent.getString("cvv"))
        assertEquals(2039, sent.getJSONObject("card").getInt("expiry_year"))
    }

    @Test
    fun `submit reports not rendered, HTTP and network errors`() {
        val unrendered = TestHost(render = false)
        // Submitting before render gives NOT_RENDERED. A config that shows only the CVV field
        // gives COLLECTION_FAILED.
        assertEquals("NOT_RENDERED", (call { unrendered.sdk.submit() } as SubmitResult.Error).code)
        val cvvOnly = TestHost(TestHost.allFields().let { it.copy(fields = SecureFieldsFieldsConfig(cvv = it.fields.cvv)) })
        assertEquals("COLLECTION_FAILED", (call { cvvOnly.sdk.submit() } as SubmitResult.Error).code)

        val host = TestHost()
        host.fill("4111111111111111", expiry = "0120")
        idleUntil { "brandDetected" in host.names() }
        // The stub's 422 answer to a 01/20 expiry comes back as the same Error both from submit()
        // and in tokenizeResult.
        assertEquals(SubmitResult.Error("card expired", "422"), call { host.sdk.submit() })
        assertEquals(SubmitResult.Error("card expired", "422"), host.last<SubmitResult>("tokenizeResult"))

        // With the stub stopped, submit returns NETWORK_ERROR.
        val offline = withStubDown { call { host.sdk.submit() } } as SubmitResult.Error
        assertEquals("NETWORK_ERROR", offline.code)
    }

    @Test
    fun `monitoring sends the session's logs in batches with the api key, and nothing when off`() {
        // A random key separates this test's batches from any others the shared stub has recorded.
        val key = "key-" + UUID.randomUUID()
        val host = TestHost(apiKey = key, monitoringEnabled = true)
        host.field<CardNumberEditText>().requestFocus()
        host.fill("4111111111111111")
        idleUntil { "brandDetected" in host.names() }
        call { host.sdk.submit() }
        host.sdk.destroy()
        idle()
        fun logs() = VaultGatewayStub.logBatches.filter { it.first == key }.flatMap { (_, batch) ->
            (0 until batch.length()).map { batch.getJSONObject(it) }
        }
        // destroy() sends the DESTROY log last, so waiting for it means the earlier codes have had
        // their chance to arrive.
        idleUntil { logs().any { it.getString("code") == "DESTROY" } }
        val codes = logs().map { it.getString("code") }
        assertTrue(codes.toString(), codes.containsAll(
            listOf("INIT_SDK", "RENDER", "FORM_READY", "FIELD_FOCUS", "BRAND_DETECTED", "SUBMIT", "SUBMIT_SUCCESS", "DESTROY")))
        // At least one batch holds more than one log, which shows that sends are batched.
        assertTrue(VaultGatewayStub.logBatches.any { it.first == key && it.second.length() > 1 })
        val summary = logs().single { it.getString("code") == "DESTROY" }.getJSONObject("payload")
        // One submit that succeeded gives the summary counts 1 and 1.
        assertEquals("""{"submitAttempts":1,"submitSuccesses":1}""", summary.toString())
        assertEquals(setOf("tenant_1" to "sandbox"), logs().map { it.getString("tenantId") to it.getString("env") }.toSet())

        val quietKey = "key-" + UUID.randomUUID()
        val quiet = TestHost(apiKey = quietKey, monitoringEnabled = false)
        quiet.field<CardNumberEditText>().requestFocus()
        quiet.sdk.destroy()
        settle()
        // With monitoring off, no batch carries the quiet key, even after destroy().
        assertFalse(VaultGatewayStub.logBatches.any { it.first == quietKey })
    }
}
