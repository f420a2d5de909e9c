/*
 * Stand-in for the vault gateway and the monitoring API, which can't be had here. One small HTTPS
 * server on 127.0.0.1:443 that the SDK reaches through settings only: the hosts file beside this
 * file maps the environment hosts to 127.0.0.1, and the keystore made by the build is both this
 * server's key and the client's trust store (see the pom's argLine).
 *   POST /v1/tenants/{tenant}/bin-lookup            {"first_digits"} -> {"brands":[{"brand"}]}
 *   POST /v1/tenants/{tenant}/forms/secure-fields   checks the card -> {"form_token","card"} or 4xx {"error"}
 *   POST /                                          a monitoring batch (JSON array), kept in [logBatches]
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object VaultGatewayStub {
    /** A scheme's card rules; a null [cvvLength] means the card takes a birth date instead of a CVV. */
    private class Scheme(val lengths: IntRange, val cvvLength: Int?, val luhn: Boolean = true)

    private val SCHEMES = mapOf(
        "AMERICAN_EXPRESS" to Scheme(15..15, 4),
        "DINERS_CLUB" to Scheme(14..14, 3),
        "JCB" to Scheme(16..16, 3),
        "VISA" to Scheme(13..16, 3),
        "MASTERCARD" to Scheme(16..16, 3),
        "MAESTRO" to Scheme(12..19, 3),
        "DISCOVER" to Scheme(16..16, 3),
        "UNIONPAY" to Scheme(16..19, 3, luhn = false),
        "ONEY" to Scheme(19..19, null),
        "CARTE_BANCAIRE" to Scheme(16..16, 3),
    )

    /** (low, high, scheme) from bin-ranges.txt; low and high have the same number of digits. */
    private val ranges: List<Triple<String, String, String>> by lazy {
        File("stubs/bin-ranges.txt").readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map {
            val (range, scheme) = it.split(Regex("\\s+"))
            Triple(range.substringBefore('-'), range.substringAfter('-'), scheme)
        }
    }

    /** Each monitoring batch received, with the api key header it came with. */
    val logBatches = CopyOnWriteArrayList<Pair<String?, JSONArray>>()

    /** Each tokenization request body received. */
    val tokenizeRequests = CopyOnWriteArrayList<JSONObject>()

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        // Left to the default provider: pinning SunJSSE breaks inside a Robolectric JVM (Conscrypt).
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool()
            createContext("/") { handle(it) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The schemes whose ranges hold the first digits of [digits]. */
    fun schemesFor(digits: String): List<String> = ranges.filter { (low, high, _) ->
        val head = digits.take(low.length)
        head.length == low.length && head in low..high
    }.map { it.third }.distinct()

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val body = exchange.requestBody.readBytes().decodeToString()
            val path = exchange.requestURI.path
            when {
                exchange.requestMethod != "POST" -> 405 to error("method not allowed")
                path.matches(Regex("/v1/tenants/[^/]+/bin-lookup")) -> 200 to binLookup(JSONObject(body))
                path.matches(Regex("/v1/tenants/[^/]+/forms/secure-fields")) -> tokenize(JSONObject(body))
                path == "/" -> {
                    logBatches += exchange.requestHeaders.getFirst("X-Api-Key") to JSONArray(body)
                    202 to JSONObject()
                }
                else -> 404 to error("not found")
            }
        } catch (e: JSONException) {
            400 to error("malformed request: ${e.message}")
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun binLookup(request: JSONObject): JSONObject =
        JSONObject().put("brands", JSONArray(schemesFor(request.getString("first_digits")).map { JSONObject().put("brand", it) }))

    private fun tokenize(request: JSONObject): Pair<Int, JSONObject> {
        tokenizeRequests += request
        val card = request.getJSONObject("card")
        val pan = card.getString("pan")
        val matched = schemesFor(pan)
        val selected = card.optString("selected_network", "")
        val name = if (selected.isEmpty()) matched.firstOrNull() else selected.takeIf { it in matched }
        val scheme = name?.let { SCHEMES[it] } ?: return 422 to error("unknown card brand")
        if (pan.length !in scheme.lengths || !pan.all(Char::isDigit) || (scheme.luhn && !luhn(pan))) {
            return 422 to error("invalid card number")
        }
        val month = card.optInt("expiry_month", 0)
        if (month !in 1..12 || YearMonth.of(card.optInt("expiry_year", 0), month) < YearMonth.now(ZoneOffset.UTC)) {
            return 422 to error("card expired")
        }
        val cvv = request.optString("cvv", "")
        if (scheme.cvvLength == null) {
            if (request.has("cvv")) return 422 to error("a birth-date card takes no cvv")
        } else if (cvv.length != scheme.cvvLength || !cvv.all(Char::isDigit)) {
            return 422 to error("invalid cvv")
        }
        return 200 to JSONObject()
            .put("form_token", UUID.randomUUID().toString())
            .put("card", JSONObject().put("bin", pan.take(8)).put("last_four_digits", pan.takeLast(4)))
    }

    private fun luhn(digits: String): Boolean = digits.reversed().mapIndexed { i, c ->
        val d = (c - '0') * (if (i % 2 == 1) 2 else 1)
        if (d > 9) d - 9 else d
    }.sum() % 10 == 0

    private fun error(message: String) = JSONObject().put("error", message)
}
