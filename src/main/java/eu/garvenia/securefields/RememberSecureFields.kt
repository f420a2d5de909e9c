package eu.garvenia.securefields

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

import eu.garvenia.securefields.config.SecureFieldsConfig
import eu.garvenia.securefields.config.VaultEnvironment

/**
 * Composable helper. Initialises the SDK once per [config] change and destroys
 * the instance when it leaves the composition.
 *
 * Use this in Compose apps instead of manually creating an instance:
 *
 * ```kt
 * @Composable
 * fun CheckoutScreen() {
 *     val secureFields = rememberSecureFields(SecureFieldsConfig())
 * }
 * ```
 */
@Composable
public fun rememberSecureFields(
    config: SecureFieldsConfig,
    environment: VaultEnvironment? = VaultEnvironment.SANDBOX,
    tenantId: String? = "",
    apiKey: String? = null,
    monitoringEnabled: Boolean = true,
): SecureFieldsAndroid {
    // Read during composition so the instance is built with the host's context and lifecycle
    // owner.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed only on config, so later changes to environment, tenantId, apiKey or monitoringEnabled
    // do not rebuild the instance.
    val sdk =
        remember(config) {
            SecureFieldsAndroid.init(
                context = context,
                lifecycleOwner = lifecycleOwner,
                config = config,
                environment = environment ?: VaultEnvironment.SANDBOX,
                tenantId = tenantId ?: "",
                apiKey = apiKey,
                monitoringEnabled = monitoringEnabled,
            )
        }

    // Keyed on the instance, so a config change disposes the old instance before the new one is
    // kept.
    DisposableEffect(sdk) {
        onDispose { sdk.destroy() }
    }

    return sdk
}
