package eu.garvenia.securefields.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.VaultGatewayStub

/**
 * Plays Android's part for [CheckoutActivity] under Robolectric, against the stand-in in stubs/:
 * starts the activity, types -Dcard, -Dholder, -Dexpiry and -Dcvv into the SDK's fields, and pays.
 * Run with `mvn -B test -Pexample -Dcard=... -Dholder=... -Dexpiry=... -Dcvv=...`.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutLauncher {
    @Test
    fun run() {
        // The gateway stub runs for the whole session and is stopped only after the wait below.
        VaultGatewayStub.start()
        val activity = Robolectric.buildActivity(CheckoutActivity::class.java).setup().get()
        // Lets render()'s work and the posted setContentView run, so the fields exist before they
        // are searched.
        runFor(200)
        // As a person types: the number first, so its brand (and CVV length) is known before the rest.
        val fields = editTexts(activity.window.decorView)
        // Fields pair with keys in view order; an unset property types an empty string.
        listOf("card", "holder", "expiry", "cvv").zip(fields) { key, field ->
            field.setText(System.getProperty(key, ""))
            // The extra second after the number gives the brand lookup time to answer.
            runFor(if (key == "card") 1_000 else 50)
        }
        activity.pay.performClick()
        // Waits up to 35 s for the submit outcome, then stops without failing if none came.
        val end = System.currentTimeMillis() + 35_000
        while (activity.result == null && System.currentTimeMillis() < end) runFor(20)
        VaultGatewayStub.stop()
    }

    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper for [ms] of real time, while the SDK's network calls end on other threads. */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // idle() runs only tasks already queued; the sleep lets network threads post their
            // results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
