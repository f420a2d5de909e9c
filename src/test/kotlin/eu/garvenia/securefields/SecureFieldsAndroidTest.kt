package eu.garvenia.securefields

import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import eu.garvenia.securefields.config.SecureFieldsConfig
import eu.garvenia.securefields.config.SecureFieldsFieldsConfig
import eu.garvenia.securefields.config.VaultEnvironment
import eu.garvenia.securefields.config.VaultFieldConfig
import eu.garvenia.securefields.internal.CardNumberEditText
import eu.garvenia.securefields.internal.CvvEditText
import eu.garvenia.securefields.internal.ExpiryEditText
import eu.garvenia.securefields.internal.HolderNameEditText
import eu.garvenia.securefields.model.Brand
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecureFieldsAndroidTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private val config = SecureFieldsConfig(
        brands = listOf(Brand.VISA, Brand.MASTERCARD),
        fields = SecureFieldsFieldsConfig(
            cardNumber = VaultFieldConfig(placeholder = "Card number"),
            holderName = VaultFieldConfig(),
            expDate = VaultFieldConfig(),
            cvv = VaultFieldConfig(),
        ),
    )

    @Test
    fun `init and render build the form and report ready`() {
        val sdk = SecureFieldsAndroid.init(activity, activity, config, monitoringEnabled = false)
        var ready = 0
        sdk.addListener(object : SecureFieldsListener {
            override fun onReady() { ready++ }
        })
        sdk.render()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, ready)
        val form = sdk.formView as ViewGroup
        val kinds = (0 until form.childCount).map { form.getChildAt(it).javaClass }
        assertEquals(
            listOf(CardNumberEditText::class.java, HolderNameEditText::class.java, ExpiryEditText::class.java, CvvEditText::class.java),
            kinds,
        )
        assertEquals("Card number", (form.getChildAt(0) as CardNumberEditText).hint)
    }

    @Test
    fun `TEST environment is kept only in a debuggable app`() {
        activity.applicationInfo.flags = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals(
            VaultEnvironment.PRODUCTION,
            SecureFieldsAndroid.init(activity, activity, config, VaultEnvironment.TEST, monitoringEnabled = false).environment,
        )
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(
            VaultEnvironment.TEST,
            SecureFieldsAndroid.init(activity, activity, config, VaultEnvironment.TEST, monitoringEnabled = false).environment,
        )
    }
}
