/*
 * Gives each test a Robolectric ComponentActivity with the SDK initialised on it for tenant_1. A
 * listener records every callback in order as (name, payload) pairs, and by default the form is
 * rendered and set as the content view. Views are found by walking the window's tree. Three
 * helpers let tests wait on the main looper: idle() drains posted work, idleUntil() keeps draining
 * while polling a condition, and call() runs a suspending SDK method on Dispatchers.IO while the
 * main looper keeps turning, so that method's main-thread work can finish.
 */
package eu.garvenia.securefields

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import eu.garvenia.securefields.config.SecureFieldsConfig
import eu.garvenia.securefields.config.SecureFieldsFieldsConfig
import eu.garvenia.securefields.config.VaultFieldConfig
import eu.garvenia.securefields.model.Brand
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.VaultGatewayStub

/** A host app's screen: an activity, the SDK started on it and rendered, every event recorded. */
internal class TestHost(
    config: SecureFieldsConfig = allFields(),
    apiKey: String? = null,
    monitoringEnabled: Boolean = false,
    render: Boolean = true,
) {
    /**
     * setup() takes the activity through create, start and resume before the SDK is initialised on
     * it.
     */
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity = controller.get()
    /**
     * Copy-on-write, so tests can read the list while callbacks add to it.
     */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val sdk = SecureFieldsAndroid.init(activity, activity, config, tenantId = "tenant_1", apiKey = apiKey, monitoringEnabled = monitoringEnabled)

    init {
        // start() returns at once if the server is already running, so every TestHost can call it.
        VaultGatewayStub.start()
        sdk.addListener(object : SecureFieldsListener {
            override fun onReady() { events += "ready" to null }
            override fun onChange(payload: eu.garvenia.securefields.events.FieldStatePayload) { events += "change" to payload }
            override fun onFocus(payload: eu.garvenia.securefields.events.FieldStatePayload) { events += "focus" to payload }
            override fun onBlur(payload: eu.garvenia.securefields.events.FieldStatePayload) { events += "blur" to payload }
            override fun onFormValid(payload: eu.garvenia.securefields.events.FormValidPayload) { events += "formValid" to payload }
            override fun onBrandDetected(payload: eu.garvenia.securefields.events.BrandDetectedPayload) { events += "brandDetected" to payload }
            override fun onBrandNotDetected() { events += "brandNotDetected" to null }
            override fun onBrandUserSelection(payload: eu.garvenia.securefields.events.BrandUserSelectionPayload) { events += "brandUserSelection" to payload }
            override fun onTokenizeStart() { events += "tokenizeStart" to null }
            override fun onTokenizeResult(result: eu.garvenia.securefields.model.SubmitResult) { events += "tokenizeResult" to result }
            override fun onSecurityWarning(payload: eu.garvenia.securefields.events.SecurityWarningPayload) { events += "securityWarning" to payload }
        })
        // Posted work runs in idle() after render. formView is null when the fields go into host
        // containers, and then nothing is set as content.
        if (render) {
            sdk.render()
            idle()
            sdk.formView?.let { activity.setContentView(it) }
            idle()
        }
    }

    fun names() = events.map { it.first }

    @Suppress("UNCHECKED_CAST")
    fun <T> last(name: String): T = events.last { it.first == name }.second as T

    /** The one view of type [T] in the activity's window. */
    inline fun <reified T : View> field(): T = find(activity.window.decorView, T::class.java).single()

    /**
     * Depth-first and pre-order, so the results follow the order of the views in the tree. The
     * root itself is included when it matches.
     */
    fun <T : View> find(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), type) } } ?: emptyList())

    companion object {
        // Visa, Mastercard and Amex, with placeholders on all four fields. Tests copy this config
        // to add styles or pass brandSelector.
        fun allFields(brands: List<Brand> = listOf(Brand.VISA, Brand.MASTERCARD, Brand.AMEX), brandSelector: Boolean = false) =
            SecureFieldsConfig(
                brands = brands,
                brandSelector = brandSelector,
                fields = SecureFieldsFieldsConfig(
                    cardNumber = VaultFieldConfig(placeholder = "Card number"),
                    holderName = VaultFieldConfig(placeholder = "Name"),
                    expDate = VaultFieldConfig(placeholder = "MM/YY"),
                    cvv = VaultFieldConfig(placeholder = "CVV"),
                ),
            )
    }
}

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds: the SDK's I/O ends on other threads. */
internal fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The timeout is wall-clock. The 5 ms sleep gives background threads time to progress between
    // drains.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(5)
    }
}

/** Calls a suspending SDK method off the main thread while the main looper runs, as an app's scope would. */
internal fun <T> call(block: suspend () -> T): T {
    // The call runs on IO so it never blocks the main looper it may need, with a wait of up to 35
    // seconds. await then returns the value or rethrows the call's exception.
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    idleUntil(35_000) { job.isCompleted }
    return runBlocking { job.await() }
}
