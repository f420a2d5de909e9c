/*
 * Hosts rememberSecureFields and VaultForm in a Compose tree on a bare ComponentActivity. It flips
 * three snapshot states to check three things: the form view leaves composition and comes back; a
 * new config gives a new instance and destroys the old one; removing the whole subtree destroys
 * the remaining instance. Each step waits on the view tree with idleUntil, because recomposition
 * runs on the main looper.
 */
package eu.garvenia.securefields

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import eu.garvenia.securefields.internal.CardNumberEditText
import eu.garvenia.securefields.model.Brand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @Test
    fun `rememberSecureFields shows VaultForm in Compose and destroys the instance it drops`() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var shown by mutableStateOf(true)
        var formShown by mutableStateOf(true)
        var config by mutableStateOf(TestHost.allFields())
        val instances = mutableListOf<SecureFieldsAndroid>()
        activity.setContent {
            if (shown) {
                val sdk = rememberSecureFields(config, tenantId = "tenant_1", monitoringEnabled = false)
                // Keyed on sdk, so the effect runs once per instance, recording it and rendering
                // it.
                LaunchedEffect(sdk) {
                    instances += sdk
                    sdk.render()
                }
                if (formShown) VaultForm(sdk)
            }
        }
        // Not rendered and used here only for its find helper, which locates card fields inside
        // ComposeViews.
        val host = TestHost(render = false)
        fun cardFields() = host.find(activity.window.decorView, ComposeView::class.java)
            .flatMap { host.find(it, CardNumberEditText::class.java) }
        idleUntil { cardFields().size == 1 }
        // The same form view comes back after VaultForm leaves composition and re-enters.
        formShown = false
        idleUntil { cardFields().isEmpty() }
        formShown = true
        idleUntil { cardFields().size == 1 }

        config = TestHost.allFields(brands = listOf(Brand.VISA))
        // Waits until a second instance exists and its single card field sits in a parent that is
        // itself attached.
        idleUntil { instances.size == 2 && cardFields().singleOrNull()?.let { it.parent.parent != null } == true }
        // The instance dropped when the config changed now throws InstanceDestroyed on render().
        assertThrows(SecureFieldsException.InstanceDestroyed::class.java) { instances[0].render() }
        // The card field shown on screen belongs to the new instance's formView.
        assertEquals(instances[1].formView, cardFields().single().parent)

        // Removing the subtree destroys the instance that was still shown.
        shown = false
        idle()
        assertThrows(SecureFieldsException.InstanceDestroyed::class.java) { instances[1].render() }
    }
}
