/*
 * Drives the SDK end to end inside Robolectric through TestHost. Each test builds an activity,
 * initialises the SDK and usually renders it, then checks the view tree, the recorded listener
 * events and any thrown exceptions. Suspending SDK methods go through call(). Asynchronous results
 * are awaited with idle() or idleUntil(), because work such as brand detection finishes on other
 * threads while its results arrive through the main looper. The one test that flips the global
 * VaultLogger switch resets it before it ends.
 */
package eu.garvenia.securefields

import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.Spinner
import eu.garvenia.securefields.config.SecureFieldsConfig
import eu.garvenia.securefields.config.SecureFieldsFieldsConfig
import eu.garvenia.securefields.config.VaultEnvironment
import eu.garvenia.securefields.config.VaultFieldConfig
import eu.garvenia.securefields.config.VaultFieldConfigUpdate
import eu.garvenia.securefields.config.VaultStyles
import eu.garvenia.securefields.events.SecurityWarningPayload
import eu.garvenia.securefields.internal.CardNumberEditText
import eu.garvenia.securefields.internal.CvvEditText
import eu.garvenia.securefields.internal.ExpiryEditText
import eu.garvenia.securefields.internal.HolderNameEditText
import eu.garvenia.securefields.internal.VaultLogger
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.CardInfo
import eu.garvenia.securefields.model.VaultFieldName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureFieldsAndroidTest {

    @Test
    fun `render builds the form with the brand picker and reports ready`() {
        // brandSelector = true adds a Spinner right after the card number field, and the expected
        // list fixes the order in which render adds children to formView.
        val host = TestHost(TestHost.allFields(brandSelector = true))
        val form = host.sdk.formView as ViewGroup
        assertEquals(
            listOf(CardNumberEditText::class.java, Spinner::class.java, HolderNameEditText::class.java,
                ExpiryEditText::class.java, CvvEditText::class.java),
            (0 until form.childCount).map { form.getChildAt(it).javaClass },
        )
        assertEquals("Card number", host.field<CardNumberEditText>().hint)
        // Filtering instead of comparing every name checks that ready fired exactly once, whatever
        // other events, such as the security warning, came with it.
        assertEquals(listOf("ready"), host.names().filter { it == "ready" })
    }

    @Test
    fun `TEST environment is kept only in a debuggable app`() {
        // render = false because only init is under test. Clearing FLAG_DEBUGGABLE makes init turn
        // a requested TEST environment into PRODUCTION, and setting the flag again keeps TEST.
        val host = TestHost(render = false)
        val info = host.activity.applicationInfo
        info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val config = TestHost.allFields()
        assertEquals(VaultEnvironment.PRODUCTION,
            SecureFieldsAndroid.init(host.activity, host.activity, config, VaultEnvironment.TEST, monitoringEnabled = false).environment)
        info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(VaultEnvironment.TEST,
            SecureFieldsAndroid.init(host.activity, host.activity, config, VaultEnvironment.TEST, monitoringEnabled = false).environment)
    }

    @Test
    fun `host containers receive their fields and a missing container fails render`() {
        val app = RuntimeEnvironment.getApplication()
        // Each field gets its own host container. Render must put the matching EditText as the
        // first child of each container, and formView then stays null.
        val views = List(4) { VaultFieldView(app) }
        val host = TestHost(
            SecureFieldsConfig(
                brands = listOf(Brand.VISA),
                fields = SecureFieldsFieldsConfig(
                    cardNumber = VaultFieldConfig(view = views[0]),
                    holderName = VaultFieldConfig(view = views[1]),
                    expDate = VaultFieldConfig(view = views[2]),
                    cvv = VaultFieldConfig(view = views[3]),
                ),
            ),
        )
        assertEquals(
            listOf(CardNumberEditText::class.java, HolderNameEditText::class.java, ExpiryEditText::class.java, CvvEditText::class.java),
            views.map { it.getChildAt(0).javaClass },
        )
        assertNull(host.sdk.formView)
        assertTrue("ready" in host.names())

        // holderName is omitted and expDate has a config with no view. Render therefore fails
        // naming expDate, while the omitted holderName is not reported.
        val partial = TestHost(
            SecureFieldsConfig(
                brands = listOf(Brand.VISA),
                fields = SecureFieldsFieldsConfig(
                    cardNumber = VaultFieldConfig(view = VaultFieldView(app)),
                    expDate = VaultFieldConfig(),
                    cvv = VaultFieldConfig(view = VaultFieldView(app)),
                ),
            ),
            render = false,
        )
        val error = assertThrows(SecureFieldsException.FieldRenderFailed::class.java) { partial.sdk.render() }
        assertEquals("Failed to render field: expDate", error.message)
    }

    @Test
    fun `card info gives brands, BIN and last four, and is empty before render`() {
        val before = TestHost(render = false)
        // Before render there is no card number, so getCardInfo gives a default CardInfo.
        assertEquals(CardInfo(), call { before.sdk.getCardInfo() })

        val host = TestHost()
        host.field<CardNumberEditText>().setText("4111111111111111")
        // Brand detection ends on another thread, so the test polls until brandDetected arrives.
        // For 4111111111111111, the first eight digits 41111111 become the BIN and 1111 the last
        // four.
        idleUntil { "brandDetected" in host.names() }
        assertEquals(CardInfo(listOf(Brand.VISA), "41111111", "1111"), call { host.sdk.getCardInfo() })
    }

    @Test
    fun `setFieldConfig changes the live field`() {
        val host = TestHost()
        host.sdk.setFieldConfig(
            VaultFieldName.Cvv,
            VaultFieldConfigUpdate(placeholder = "Code", contentDescription = "Security code", styles = VaultStyles(color = "#FF0000")),
        )
        // setFieldConfig takes effect through the main looper, so idle() runs first. "#FF0000"
        // becomes the opaque ARGB int 0xFFFF0000.
        idle()
        val cvv = host.field<CvvEditText>()
        assertEquals("Code", cvv.hint)
        assertEquals("Security code", cvv.contentDescription)
        assertEquals(0xFFFF0000.toInt(), cvv.currentTextColor)
    }

    @Test
    fun `config styles take effect on every field and follow its state`() {
        // The base styles apply to every field. The overrides are: focus and empty change the
        // background, valid and invalid change the text colour, and placeholder changes the hint
        // colour.
        val styles = VaultStyles(
            color = "#112233", placeholderColor = "#445566", backgroundColor = "#778899",
            fontSize = "20sp", fontWeight = "bold", fontFamily = "monospace",
            focus = VaultStyles(backgroundColor = "#E0F0FF"), empty = VaultStyles(backgroundColor = "#FFF5E0"),
            valid = VaultStyles(color = "#008800"), invalid = VaultStyles(color = "#CC0000"),
            placeholder = VaultStyles(color = "#888888"),
        )
        val host = TestHost(TestHost.allFields().copy(styles = styles))
        // The fields are found by walking the whole window's view tree, so this does not depend on
        // where formView was attached.
        val fields = host.find(host.activity.window.decorView, EditText::class.java)
        assertEquals(4, fields.size)
        // 20sp is converted with the activity's display metrics and compared with a 0.01
        // tolerance.
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, host.activity.resources.displayMetrics)
        for (f in fields) {
            assertEquals(0xFF112233.toInt(), f.currentTextColor)
            assertEquals(0xFF888888.toInt(), f.currentHintTextColor)
            // Every field starts empty, so the empty background shows, and the placeholder
            // override wins over placeholderColor for the hint.
            assertEquals(0xFFFFF5E0.toInt(), (f.background as ColorDrawable).color)
            assertEquals(size, f.textSize, 0.01f)
            assertEquals(Typeface.BOLD, f.typeface.style)
        }

        val card = host.field<CardNumberEditText>()
        fun background() = (card.background as? ColorDrawable)?.color
        card.requestFocus()
        assertEquals(0xFFE0F0FF.toInt(), background())
        // 4111111111111112 fails the Luhn sum, so the invalid colour shows once the brand is
        // known. The focused field keeps the focus background.
        card.setText("4111111111111112")
        idleUntil { "brandDetected" in host.names() }
        assertEquals(0xFFCC0000.toInt(), card.currentTextColor)
        assertEquals(0xFFE0F0FF.toInt(), background())
        card.setText("4111111111111111")
        assertEquals(0xFF008800.toInt(), card.currentTextColor)
        // With the card number valid and focus moved to the CVV field, neither focus nor empty
        // applies, so the base background #778899 returns.
        host.field<CvvEditText>().requestFocus()
        assertEquals(0xFF778899.toInt(), background())
        // Emptying the field drops the valid colour back to the base colour and brings back the
        // empty background.
        card.setText("")
        assertEquals(0xFF112233.toInt(), card.currentTextColor)
        assertEquals(0xFFFFF5E0.toInt(), background())

        // The update replaces the configured styles instead of merging with them: afterwards the
        // text is blue and no background drawable is left.
        host.sdk.setFieldConfig(VaultFieldName.CardNumber, VaultFieldConfigUpdate(styles = VaultStyles(color = "#0000FF")))
        idle()
        card.setText("4")
        assertEquals(0xFF0000FF.toInt(), card.currentTextColor)
        assertNull(background())
    }

    @Test
    fun `a removed listener hears nothing and a throwing one does not stop the others`() {
        val host = TestHost(render = false)
        var removedHeard = false
        // Listeners are added before render so that onReady reaches them. addListener returns a
        // function that removes its listener. The second listener throws, yet the third must still
        // hear onReady.
        val remove = host.sdk.addListener(object : SecureFieldsListener {
            override fun onReady() { removedHeard = true }
        })
        host.sdk.addListener(object : SecureFieldsListener {
            override fun onReady() = throw IllegalStateException("host bug")
        })
        var laterHeard = false
        host.sdk.addListener(object : SecureFieldsListener {
            override fun onReady() { laterHeard = true }
        })
        remove()
        host.sdk.render()
        idle()
        assertFalse(removedHeard)
        assertTrue(laterHeard)
    }

    @Test
    fun `render warns when the window lacks FLAG_SECURE`() {
        val host = TestHost()
        // A plain TestHost window has no FLAG_SECURE, so render reports the FLAG_SECURE_MISSING
        // warning.
        assertEquals("FLAG_SECURE_MISSING", host.last<SecurityWarningPayload>("securityWarning").code)

        val secure = TestHost(render = false)
        // The flag is added before render, so render sees it and sends no warning.
        secure.activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        secure.sdk.render()
        idle()
        assertTrue("ready" in secure.names())
        assertFalse("securityWarning" in secure.names())
    }

    @Test
    fun `destroy tears the fields down and later calls throw`() {
        val host = TestHost()
        host.sdk.destroy()
        idle()
        assertNull(host.sdk.formView)
        // Every public call throws InstanceDestroyed after destroy. Suspending calls go through
        // call(), whose await rethrows the exception.
        val calls = listOf<() -> Unit>(
            { host.sdk.render() },
            { call { host.sdk.submit() } },
            { call { host.sdk.getCardInfo() } },
            { host.sdk.setFieldConfig(VaultFieldName.Cvv, VaultFieldConfigUpdate()) },
            { host.sdk.setBrandSelection(Brand.VISA) },
        )
        for (c in calls) assertThrows(SecureFieldsException.InstanceDestroyed::class.java) { c() }

        val other = TestHost()
        // Destroying the activity through its lifecycle also destroys the SDK instance that was
        // initialised on it.
        other.controller.pause().stop().destroy()
        assertThrows(SecureFieldsException.InstanceDestroyed::class.java) { other.sdk.render() }
    }

    @Test
    fun `debug logging turns on only in a debuggable app`() {
        val host = TestHost(render = false)
        val info = host.activity.applicationInfo
        // VaultLogger.enabled is global, so the finally block resets it whatever the assertions
        // do.
        try {
            info.flags = info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
            SecureFieldsAndroid.enableDebugLogging(host.activity)
            assertFalse(VaultLogger.enabled)
            info.flags = info.flags or ApplicationInfo.FLAG_DEBUGGABLE
            SecureFieldsAndroid.enableDebugLogging(host.activity)
            assertTrue(VaultLogger.enabled)
        } finally {
            VaultLogger.enabled = false
        }
    }
}
