package eu.garvenia.securefields

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import eu.garvenia.securefields.config.SecureFieldsConfig
import eu.garvenia.securefields.config.VaultEnvironment
import eu.garvenia.securefields.config.VaultFieldConfigUpdate
import eu.garvenia.securefields.events.BrandDetectedPayload
import eu.garvenia.securefields.events.BrandUserSelectionPayload
import eu.garvenia.securefields.events.FieldStatePayload
import eu.garvenia.securefields.events.FormValidPayload
import eu.garvenia.securefields.events.SecurityWarningPayload
import eu.garvenia.securefields.internal.NativeEvent
import eu.garvenia.securefields.internal.NativeFieldsManager
import eu.garvenia.securefields.internal.VaultLogger
import eu.garvenia.securefields.internal.VaultTokenizerClient
import eu.garvenia.securefields.internal.WindowSecurity
import eu.garvenia.securefields.internal.monitoring.MonitoringCoordinator
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.CardInfo
import eu.garvenia.securefields.model.SubmitOptions
import eu.garvenia.securefields.model.SubmitResult
import eu.garvenia.securefields.model.VaultFieldName
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Tag for log output from this package.
 */
private const val TAG = "SecureFieldsAndroid"

/**
 * Main SDK entry point.
 *
 * ### Usage
 *
 * ```kotlin
 * val sdk = SecureFieldsAndroid.init(
 *     context = applicationContext,
 *     lifecycleOwner = this,
 *     config = config,
 *     environment = VaultEnvironment.SANDBOX,
 *     tenantId = "my_tenant",
 * )
 * sdk.render()
 *
 * cs.launch {
 *     val result = sdk.submit()
 *     when (result) {
 *         is SubmitResult.Success -> handleToken(result.vaultFormToken)
 *         is SubmitResult.Error   -> handleError(result.message)
 *     }
 * }
 * ```
 *
 * The host Activity window is checked for FLAG_SECURE; a security warning is emitted if it is missing.
 */
class SecureFieldsAndroid private constructor(
  private val context: Context,
  private val config: SecureFieldsConfig,
  private val gatewayApiRoot: String,
  private val tenantId: String,
  val environment: VaultEnvironment,
  apiKey: String?,
  monitoringEnabled: Boolean,
) {
  private val mainHandler = Handler(Looper.getMainLooper())
  internal val submitScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  internal val tokenizerClient = VaultTokenizerClient(gatewayApiRoot, tenantId)

  // ── State (Compose-observable) ────────────────────────────────────────────────

  /** The Compose-observable root View, or null when no SDK-created form is shown. Observe this to trigger recomposition. */
  var formView: View? by mutableStateOf(null)
    private set

  // ── Internal state ────────────────────────────────────────────────────────────

  private val listeners = CopyOnWriteArrayList<SecureFieldsListener>()
  internal var manager: NativeFieldsManager? = null
  private var destroyed = false

  /** Monitoring coordinator; registered as a listener and notified of renders. */
  private val monitoring: MonitoringCoordinator = MonitoringCoordinator(
    tenantId = tenantId,
    version = "1.0.0",
    env = environment.envLabel,
    monitoringApiRoot = environment.monitoringApiRoot,
    apiKey = apiKey,
    monitoringEnabled = monitoringEnabled,
  ).also {
    // Registered in the initializer, so monitoring receives events before any host listener;
    // destroy clears it along with the rest.
    addListener(it)
    it.start(config)
  }

  // ── Public API ────────────────────────────────────────────────────────────────

  /**
   * Render the form. If any field has a view target, the SDK attaches to those views;
   * otherwise it creates a form view exposed through [formView].
   */
  fun render() {
    checkNotDestroyed()
    monitoring.logRender()
    val hasViewTargets = listOf(
      config.fields.cardNumber?.view,
      config.fields.holderName?.view,
      config.fields.expDate?.view,
      config.fields.cvv.view,
    ).any { it != null }

    // Runs synchronously so a partial configuration throws to the caller: once any field has a
    // view target, every configured field must have one.
    if (hasViewTargets) validateViewTargets()

    // View creation and teardown run on the main thread, so render is callable from any thread;
    // the manager swap happens later, after this method returns.
    mainHandler.post {
      checkWindowSecurity()
      // Re-rendering tears down the previous manager first, so only one set of fields is ever
      // live.
      manager?.destroy()
      // Cleared before the new manager exists so observers never see a view from the destroyed
      // manager.
      formView = null
      manager = NativeFieldsManager(
        context = context,
        config = config,
        gatewayApiRoot = gatewayApiRoot,
        tenantId = tenantId,
        onEvent = NativeEventHandler(this),
      )
      if (hasViewTargets) manager!!.attachToViews() else formView = manager!!.createFormView()
    }
  }

  /**
   * Submit the form. Suspends until tokenisation completes (max 30 s).
   */
  suspend fun submit(options: SubmitOptions? = null): SubmitResult {
    checkNotDestroyed()
    // The timeout covers the whole call, including waiting for the manager's asynchronous result;
    // on expiry withTimeout throws TimeoutCancellationException, and the cancellation handler
    // below clears the stored callback.
    return withTimeout(30_000L) {
      dispatch { it.onTokenizeStart() }
      suspendCancellableCoroutine { cont ->
        submitContinuation = SubmitResultResumer(cont)
        // The runnable settles at once when nothing is rendered or collection fails; otherwise the
        // result arrives later through submitContinuation.
        mainHandler.post(SubmitRunnable(this@SecureFieldsAndroid, options))
        // Drops the callback so a result arriving after timeout or cancellation is not delivered
        // to a dead coroutine.
        cont.invokeOnCancellation(ClearSubmitContinuation(this@SecureFieldsAndroid))
      }
    }
  }

  /**
   * Return card metadata for form display (max 5 s).
   */
  suspend fun getCardInfo(): CardInfo {
    checkNotDestroyed()
    // With no manager (render not yet run, or destroyed) an empty CardInfo is returned instead of
    // suspending until the timeout.
    return withTimeout(5_000L) {
      suspendCancellableCoroutine { cont -> mainHandler.post(CardInfoRunnable(cont, this@SecureFieldsAndroid)) }
    } ?: CardInfo()
  }

  /**
   * Register an event listener. Returns a subscription function — call it to remove.
   */
  fun addListener(listener: SecureFieldsListener): () -> Unit {
    listeners.add(listener)
    // Removing an already-removed listener is a no-op, so calling the returned function twice is
    // harmless.
    return { listeners.remove(listener) }
  }

  /**
   * Update a single field configuration on a live instance.
   */
  fun setFieldConfig(field: VaultFieldName, config: VaultFieldConfigUpdate) {
    checkNotDestroyed()
    mainHandler.post { manager?.updateFieldConfig(field, config) }
  }

  /**
   * Let the cardholder pick a brand on co-badged cards, e.g. from a picker rendered
   * from [BrandDetectedPayload.brands].
   */
  fun setBrandSelection(brand: Brand) {
    checkNotDestroyed()
    mainHandler.post { manager?.setUserBrandSelection(brand) }
  }

  /**
   * Destroy the instance — cancel pending work, unregister listeners and tear down the fields.
   */
  fun destroy() {
    // Set first so any public call made during teardown throws InstanceDestroyed.
    destroyed = true
    // Cancelling the scope is final; a destroyed instance cannot be reused, and render must not be
    // called on it again.
    submitScope.cancel()
    listeners.clear()
    submitContinuation = null
    // Fields are torn down on the main thread, after any render or submit work already queued
    // there.
    mainHandler.post {
      manager?.destroy()
      manager = null
      formView = null
      monitoring.unmount()
    }
  }

  // ── Internal ─────────────────────────────────────────────────────────────────

  internal var submitContinuation: ((SubmitResult) -> Unit)? = null

  internal fun handleNativeEvent(event: NativeEvent) {
    VaultLogger.d(TAG, "native event: $event")
    when (event) {
      is NativeEvent.Ready -> dispatch { it.onReady() }

      is NativeEvent.FieldChange -> {
        val payload = FieldStatePayload(
          fieldName = event.fieldName.frameName,
          valid = event.state.valid,
          length = event.state.length,
          touched = event.state.touched,
          error = event.state.error,
          fields = event.allFields,
        )
        // Event types other than focus and blur are all reported as changes.
        when (event.type) {
          "focus" -> dispatch { it.onFocus(payload) }
          "blur"  -> dispatch { it.onBlur(payload) }
          else    -> dispatch { it.onChange(payload) }
        }
      }

      is NativeEvent.FormValid ->
        dispatch { it.onFormValid(FormValidPayload(hasErrors = event.hasErrors, fields = event.fields)) }

      is NativeEvent.BrandDetected ->
        dispatch { it.onBrandDetected(BrandDetectedPayload(brands = event.brands)) }

      is NativeEvent.BrandNotDetected ->
        dispatch { it.onBrandNotDetected() }

      is NativeEvent.BrandUserSelection ->
        dispatch {
          it.onBrandUserSelection(
            BrandUserSelectionPayload(selected = event.selected, matchedBrands = event.matchedBrands),
          )
        }
    }
  }

  private fun checkWindowSecurity() {
    // A null result means the window state could not be determined, and no warning is emitted
    // then.
    val flagSecureMissing = WindowSecurity.isFlagSecureMissing(context) ?: return
    if (!flagSecureMissing) return
    VaultLogger.w(
      TAG,
      "Host Activity window is missing FLAG_SECURE — card field content may be captured by " +
        "screenshots, the app-switcher thumbnail, or screen recording.",
    )
    dispatch {
      it.onSecurityWarning(
        SecurityWarningPayload(
          code = "FLAG_SECURE_MISSING",
          message = "Host Activity window does not have FLAG_SECURE set.",
        ),
      )
    }
  }

  private fun validateViewTargets() {
    config.fields.cardNumber?.let { if (it.view == null) throw SecureFieldsException.FieldRenderFailed(VaultFieldName.CardNumber.frameName) }
    config.fields.holderName?.let { if (it.view == null) throw SecureFieldsException.FieldRenderFailed(VaultFieldName.HolderName.frameName) }
    config.fields.expDate?.let { if (it.view == null) throw SecureFieldsException.FieldRenderFailed(VaultFieldName.ExpDate.frameName) }
    if (config.fields.cvv.view == null) throw SecureFieldsException.FieldRenderFailed(VaultFieldName.Cvv.frameName)
  }

  internal fun dispatch(block: (SecureFieldsListener) -> Unit) {
    // CopyOnWriteArrayList lets a listener add or remove listeners during dispatch without a
    // ConcurrentModificationException.
    for (l in listeners) {
      // A throwing listener is logged and skipped so the remaining listeners still receive the
      // event.
      try { block(l) } catch (e: Exception) { VaultLogger.e(TAG, "Listener threw", e) }
    }
  }

  private fun checkNotDestroyed() {
    if (destroyed) throw SecureFieldsException.InstanceDestroyed()
  }

  // ── Factory ───────────────────────────────────────────────────────────────────

  companion object {
    /**
     * Initialise the SDK. Must be called on the main thread.
     *
     * @param context           application or activity context
     * @param lifecycleOwner    host Activity/Fragment for lifecycle-aware cleanup
     * @param config            field configuration
     * @param environment       Vault environment (SANDBOX | PRODUCTION | TEST)
     * @param tenantId          merchant identifier
     * @param apiKey            merchant API key, passed to monitoring
     * @param monitoringEnabled flag for monitoring (default true)
     */
    fun init(
      context: Context,
      lifecycleOwner: LifecycleOwner,
      config: SecureFieldsConfig,
      environment: VaultEnvironment = VaultEnvironment.SANDBOX,
      tenantId: String = "",
      apiKey: String? = null,
      monitoringEnabled: Boolean = true,
    ): SecureFieldsAndroid {
      // Resolved before construction so the gateway root and monitoring labels come from the
      // permitted environment, not the requested one.
      val env = resolveEnvironment(context, environment)
      val sdk = SecureFieldsAndroid(
        context = context,
        config = config,
        gatewayApiRoot = env.apiRoot,
        tenantId = tenantId,
        environment = env,
        apiKey = apiKey,
        monitoringEnabled = monitoringEnabled,
      )
      // Ties teardown to the host lifecycle; calling destroy manually as well is harmless, since
      // destroy has no guard and clears its state again.
      lifecycleOwner.lifecycle.addObserver(SdkLifecycleObserver(sdk))
      return sdk
    }

    /**
     * Enable debug logging. Only takes effect in debuggable (dev) builds — a
     * no-op in a release-signed app, so calling this is safe to leave in place.
     */
    fun enableDebugLogging(context: Context) {
      if (isDebuggable(context)) VaultLogger.enabled = true
    }

    /**
     * [VaultEnvironment.TEST] is only allowed in debuggable builds; a release-signed
     * app falls back to [VaultEnvironment.PRODUCTION].
     */
    private fun resolveEnvironment(context: Context, requested: VaultEnvironment): VaultEnvironment {
      // Only TEST is restricted; every other environment passes through unchanged.
      if (requested != VaultEnvironment.TEST) return requested
      if (isDebuggable(context)) return requested
      VaultLogger.e(
        TAG,
        "VaultEnvironment.TEST is not allowed in a release-signed app — falling back to PRODUCTION",
      )
      // A release-signed app requesting TEST is moved to PRODUCTION with an error log rather than
      // failing init.
      return VaultEnvironment.PRODUCTION
    }

    /**
     * Reads the debuggable flag from the manifest, so it reflects the build type rather than the
     * signing key.
     */
    private fun isDebuggable(context: Context): Boolean =
      (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  }
}
