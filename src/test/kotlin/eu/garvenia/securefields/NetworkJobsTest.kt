package eu.garvenia.securefields

import eu.garvenia.securefields.events.BrandDetectedPayload
import eu.garvenia.securefields.internal.CardNumberEditText
import eu.garvenia.securefields.internal.CvvEditText
import eu.garvenia.securefields.internal.ExpiryEditText
import eu.garvenia.securefields.internal.HolderNameEditText
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.SubmitResult
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.VaultGatewayStub

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    @Before
    fun startStub() = VaultGatewayStub.start()

    @Test
    fun `BIN lookup detects the brand and applies its format`() {
        val host = TestHost()
        val number = host.field<CardNumberEditText>()
        number.setText("378282246310005")
        idleUntil { "brandDetected" in host.names() }
        assertEquals(listOf(Brand.AMEX), host.last<BrandDetectedPayload>("brandDetected").brands)
        assertEquals("3782 822463 10005", number.text.toString())
    }

    @Test
    fun `submit tokenizes a complete card`() {
        val host = TestHost()
        host.field<CardNumberEditText>().setText("4111111111111111")
        host.field<HolderNameEditText>().setText("Ada Lovelace")
        host.field<ExpiryEditText>().setText("1239")
        host.field<CvvEditText>().setText("123")
        idleUntil { "brandDetected" in host.names() }
        val result = call { host.sdk.submit() } as SubmitResult.Success
        assertEquals("41111111", result.card?.bin)
        assertEquals("1111", result.card?.lastFourDigits)
        assertEquals(listOf("tokenizeStart", "tokenizeResult"), host.names().filter { it.startsWith("tokenize") })
    }
}
