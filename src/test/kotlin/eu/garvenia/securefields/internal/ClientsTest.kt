/*
 * Tests the BIN-lookup and tokenizer clients against a local JDK HttpServer. Each test sets the
 * status and body to return, calls the client inside runBlocking, and checks the parsed result
 * together with the request body captured in received. The clients are given a factory that opens
 * plain HTTP connections, so no TLS setup is involved. The server is stopped after each test.
 */
package eu.garvenia.securefields.internal

import com.sun.net.httpserver.HttpServer
import eu.garvenia.securefields.model.SubmitOptions
import eu.garvenia.securefields.model.SubmitResult
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The clients' error paths, against a plain HTTP server that answers what each case sets. */
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    /**
     * These fields are shared between the server's handler thread and the test. Each answer() call
     * sets the reply to the next request.
     */
    private var status = 200
    private var answer = "{}"
    private var received = ""
    /**
     * Port 0 asks the system for a free port, which root reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            received = exchange.requestBody.readBytes().decodeToString()
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val root = "http://127.0.0.1:${server.address.port}"
    private val plain: (java.net.URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }

    @After
    fun stop() = server.stop(0)

    private fun answer(status: Int, body: String) {
        this.status = status
        answer = body
    }

    @Test
    fun `bin lookup sends at most 11 digits and gives no brands on any failure`() {
        val client = BinLookupClient(root, "t", plain)
        answer(200, """{"brands":[{"brand":"VISA"},{"brand":"CARTE_BANCAIRE"}]}""")
        assertEquals(listOf("VISA", "CARTE_BANCAIRE"), runBlocking { client.lookup("4970101234567893") })
        // The 16-digit 4970101234567893 is cut to its first 11 digits, 49701012345.
        assertEquals("49701012345", JSONObject(received).getString("first_digits"))
        // A 5xx status, an unparsable body, a brand entry with no brand and a body with no brands
        // each give an empty list. The body doubles as the assertion message.
        for ((code, body) in listOf(500 to """{"brands":[{"brand":"VISA"}]}""", 200 to "not json", 200 to """{"brands":[{}]}""", 200 to "{}")) {
            answer(code, body)
            assertEquals(body, emptyList<String>(), runBlocking { client.lookup("41111111") })
        }
    }

    @Test
    fun `tokenize turns error answers into errors`() {
        val client = VaultTokenizerClient(root, "t", plain)
        val card = CardData("4111111111111111", "12", "39", "123", null)
        // The message comes from a non-empty error field, or else from a generic text, with the
        // HTTP status as the code. An error field in a 200 answer still wins, with a null code.
        for ((reply, expected) in listOf(
            (422 to """{"error":"card expired"}""") to SubmitResult.Error("card expired", "422"),
            (500 to "oops") to SubmitResult.Error("Tokenization failed", "500"),
            (400 to """{"error":""}""") to SubmitResult.Error("Tokenization failed", "400"),
            (200 to """{"error":"declined","form_token":"x"}""") to SubmitResult.Error("declined", null),
        )) {
            answer(reply.first, reply.second)
            assertEquals(expected, runBlocking { client.tokenize(card, null) })
        }
        // A 200 answer with no form_token is reported with the NETWORK_ERROR code.
        answer(200, """{"card":{}}""")
        assertEquals("NETWORK_ERROR", (runBlocking { client.tokenize(card, null) } as SubmitResult.Error).code)
    }

    @Test
    fun `tokenize request carries the card, options and no cvv for a birth date`() {
        val client = VaultTokenizerClient(root, "t", plain)
        answer(200, """{"form_token":"tok","card":{"bin":"60341234","last_four_digits":"2340"}}""")
        val result = runBlocking {
            // isBirthdate makes the fourth value a birth date. It comes back in the Success
            // result, and no cvv is sent. The expiry strings become numbers: 05 and 27 turn into
            // month 5 and year 2027.
            client.tokenize(CardData("6034123456789012340", "05", "27", "1990-05-17", "Ada", isBirthdate = true), SubmitOptions("ONEY", true))
        }
        assertEquals("1990-05-17", (result as SubmitResult.Success).birthDate)
        val sent = JSONObject(received)
        assertFalse(sent.has("cvv"))
        assertEquals(
            """{"pan":"6034123456789012340","card_holder_name":"Ada","expiry_year":2027,"expiry_month":5,"save_token":true,"selected_network":"ONEY"}""",
            sent.getJSONObject("card").toString(),
        )
        // An empty month, a non-numeric year and a null holder name are all left out of the card
        // object. Without options, save_token is false.
        runBlocking { client.tokenize(CardData("4111111111111111", "", "xx", "123", null), null) }
        assertEquals("""{"cvv":"123","card":{"pan":"4111111111111111","save_token":false}}""", received)
    }
}
