/*
 * Builds a one-screen checkout. onCreate initialises the SDK against the sandbox environment with
 * four brands and four fields that each have a placeholder. It registers a listener that prints
 * every event, calls render(), and makes a pay button whose click runs submit() in the lifecycle
 * scope. The form is put on screen in a task posted to the main looper, so formView is read after
 * render() has built it rather than during onCreate. Each submit outcome is printed and stored in
 * result, which CheckoutLauncher polls after clicking pay.
 */
package eu.garvenia.securefields.example

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import eu.garvenia.securefields.SecureFieldsAndroid
import eu.garvenia.securefields.SecureFieldsListener
import eu.garvenia.securefields.config.SecureFieldsConfig
import eu.garvenia.securefields.config.SecureFieldsFieldsConfig
import eu.garvenia.securefields.config.VaultEnvironment
import eu.garvenia.securefields.config.VaultFieldConfig
import eu.garvenia.securefields.events.BrandDetectedPayload
import eu.garvenia.securefields.events.BrandUserSelectionPayload
import eu.garvenia.securefields.events.ErrorPayload
import eu.garvenia.securefields.events.FieldStatePayload
import eu.garvenia.securefields.events.FormValidPayload
import eu.garvenia.securefields.events.SecurityWarningPayload
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.SubmitResult
import kotlinx.coroutines.launch

/** The shortest host app: a checkout screen with the SDK's form and a pay button. */
class CheckoutActivity : ComponentActivity() {
    /**
     * Public and set once in onCreate, so a driver such as CheckoutLauncher can click it. Reading
     * it before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var pay: Button
    /**
     * Null until a submit finishes; each later click overwrites it with the newest outcome.
     */
    var result: SubmitResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays while
        // card data is on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val sdk = SecureFieldsAndroid.init(
            context = this,
            lifecycleOwner = this,
            config = SecureFieldsConfig(
                brands = listOf(Brand.VISA, Brand.MASTERCARD, Brand.AMEX, Brand.CB),
                fields = SecureFieldsFieldsConfig(
                    cardNumber = VaultFieldConfig(placeholder = "Card number"),
                    holderName = VaultFieldConfig(placeholder = "Name on card"),
                    expDate = VaultFieldConfig(placeholder = "MM/YY"),
                    cvv = VaultFieldConfig(placeholder = "CVV"),
                ),
            ),
            environment = VaultEnvironment.SANDBOX,
            tenantId = "my_tenant",
        )
        sdk.addListener(PrintingListener)
        sdk.render()
        pay = Button(this).apply {
            text = "Pay"
            setOnClickListener {
                // submit() suspends, so it runs in a coroutine. lifecycleScope cancels that
                // coroutine if the activity is destroyed first, and then result stays null.
                lifecycleScope.launch {
                    val outcome = sdk.submit()
                    println("result: $outcome")
                    result = outcome
                }
            }
        }
        // render() builds the form on the main thread after onCreate; show it once it exists.
        Handler(Looper.getMainLooper()).post {
            // One vertical column, with the SDK's form above and the pay button below.
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(sdk.formView)
                addView(pay)
            })
        }
    }
}

private object PrintingListener : SecureFieldsListener {
    override fun onReady() = println("ready")
    /**
     * The copy with an empty fields map prints only the changed field's own state, not the state
     * of every field.
     */
    override fun onChange(payload: FieldStatePayload) = println("change: ${payload.copy(fields = emptyMap())}")
    override fun onFocus(payload: FieldStatePayload) = println("focus: ${payload.fieldName}")
    override fun onBlur(payload: FieldStatePayload) = println("blur: ${payload.fieldName}")
    /**
     * Negates hasErrors, so "form valid: true" means the form reported no errors.
     */
    override fun onFormValid(payload: FormValidPayload) = println("form valid: ${!payload.hasErrors}")
    override fun onBrandDetected(payload: BrandDetectedPayload) = println("brand detected: ${payload.brands}")
    override fun onBrandNotDetected() = println("brand not detected")
    override fun onBrandUserSelection(payload: BrandUserSelectionPayload) = println("brand chosen: ${payload.selected}")
    override fun onTokenizeStart() = println("tokenize start")
    override fun onTokenizeResult(result: SubmitResult) = println("tokenize result: $result")
    override fun onError(payload: ErrorPayload) = println("error: $payload")
    override fun onSecurityWarning(payload: SecurityWarningPayload) = println("security warning: ${payload.code}")
}
