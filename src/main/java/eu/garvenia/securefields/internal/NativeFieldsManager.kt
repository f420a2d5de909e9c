package eu.garvenia.securefields.internal

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import eu.garvenia.securefields.config.SecureFieldsConfig
import eu.garvenia.securefields.config.VaultFieldConfig
import eu.garvenia.securefields.config.VaultFieldConfigUpdate
import eu.garvenia.securefields.config.VaultStyles
import eu.garvenia.securefields.events.FieldState
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.CardInfo
import eu.garvenia.securefields.model.VaultFieldName

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Manages all native card input fields (CardNumber, ExpDate, Cvv, HolderName) and the BIN lookup.
 *
 * The manager owns the lifecycle of the fields and emits [NativeEvent]s via [onEvent].
 *
 * All methods must be invoked on the main thread (they manipulate the view hierarchy).
 *
 * @param context Android context used to create child views.
 * @param config Secure fields configuration.
 * @param gatewayApiRoot Root URL for the vault-gateway API.
 * @param tenantId Tenant UUID for BIN lookup.
 * @param onEvent Callback for all events (Ready, FieldChange, FormValid,
 *   BrandDetected, BrandNotDetected, BrandUserSelection).
 */
internal class NativeFieldsManager(
  private val context: Context,
  private val config: SecureFieldsConfig,
  private val gatewayApiRoot: String,
  private val tenantId: String,
  private val onEvent: (NativeEvent) -> Unit,
) {
  /**
   * Callbacks and UI updates after each lookup run on Main, matching the main-thread rule for
   * every method.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private val binClient = BinLookupClient(gatewayApiRoot, tenantId)
  private val brandSelection = BrandSelection(config.brands)

  private var cardNumberField: CardNumberEditText? = null
  private var expiryField: ExpiryEditText? = null
  private var cvvField: CvvEditText? = null
  private var holderNameField: HolderNameEditText? = null
  private var brandPicker: Spinner? = null

  private val fieldStates = mutableMapOf<VaultFieldName, FieldState>()
  /** Styles given by setFieldConfig, which replace config.styles for their field. */
  private val fieldStyles = mutableMapOf<VaultFieldName, VaultStyles>()
  private val fieldLooks = mutableMapOf<VaultFieldName, FieldLook>()
  private var lastLookupDigits = ""
  private var lastBrandDescriptions: List<BrandDescription> = emptyList()
  private var isBrandPickerUpdating = false

  // ── Public API ────────────────────────────────────────────────────────────

  /**
   * Build and return the form [LinearLayout] holding all configured fields.
   * Emits [NativeEvent.Ready] immediately after building the view.
   */
  fun createFormView(): LinearLayout {
    val linear = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
    }

    if (config.fields.cardNumber != null) {
      cardNumberField = buildCardNumberField(config.fields.cardNumber)
      linear.addView(cardNumberField, fieldParams())
    }

    if (config.brandSelector) {
      brandPicker = buildBrandPicker()
      linear.addView(brandPicker, fieldParams())
    }

    if (config.fields.holderName != null) {
      holderNameField = buildHolderNameField(config.fields.holderName)
      linear.addView(holderNameField, fieldParams())
    }

    if (config.fields.expDate != null) {
      expiryField = buildExpiryField(config.fields.expDate)
      linear.addView(expiryField, fieldParams())
    }

    // CVV is always configured, so it is always built, unlike the other fields.
    cvvField = buildCvvField(config.fields.cvv)
    linear.addView(cvvField, fieldParams())

    // Ready fires synchronously, before the caller has attached the returned layout to a window.
    onEvent(NativeEvent.Ready)
    return linear
  }

  /**
   * Attach native child views into the containers given in the field configuration.
   * Emits [NativeEvent.Ready] immediately after attaching the views.
   */
  fun attachToViews() {
    if (config.fields.cardNumber?.view != null) {
      val f = buildCardNumberField(config.fields.cardNumber)
      config.fields.cardNumber.view.attachFieldView(f)
      cardNumberField = f
    }
    if (config.fields.holderName?.view != null) {
      val f = buildHolderNameField(config.fields.holderName)
      config.fields.holderName.view.attachFieldView(f)
      holderNameField = f
    }
    if (config.fields.expDate?.view != null) {
      val f = buildExpiryField(config.fields.expDate)
      config.fields.expDate.view.attachFieldView(f)
      expiryField = f
    }
    // Fields without a target container are not built, so the matching reference stays null and
    // later calls skip it.
    if (config.fields.cvv.view != null) {
      val f = buildCvvField(config.fields.cvv)
      config.fields.cvv.view.attachFieldView(f)
      cvvField = f
    }
    onEvent(NativeEvent.Ready)
  }

  /**
   * Returns non-PAN card metadata (matched brands + BIN + last-4).
   * Returns `null` if the field is absent or holds fewer than 8 digits.
   */
  fun getCardInfo(): CardInfo? {
    val rawPan = cardNumberField?.rawDigits ?: return null
    // Both BIN and last-4 need at least 8 digits; with exactly 8 the last-4 overlaps the BIN.
    if (rawPan.length < 8) return null
    return CardInfo(
      detectedBrands = lastBrandDescriptions.map { it.brand },
      bin = rawPan.take(8),
      lastFourDigits = rawPan.takeLast(4),
    )
  }

  /**
   * Collect the entered card data.
   * Returns `null` if the card number or CVV field is absent.
   */
  fun collectCardData(): CardData? {
    val pan = cardNumberField?.rawDigits ?: return null
    // Expiry is optional; a missing field yields empty month and year rather than null card data.
    val (expMonth, expYear) = expiryField?.rawValue ?: ("" to "")
    val cvvInput = cvvField ?: return null
    return CardData(
      number = pan,
      expiryMonth = expMonth,
      expiryYear = expYear,
      cvv = cvvInput.rawValue,
      holderName = holderNameField?.rawValue,
      isBirthdate = cvvInput.isBirthdateMode,
    )
  }

  /**
   * Returns [requested] as is, or the scheme of the selected brand when the brand selector is enabled.
   */
  fun resolveSelectedNetwork(requested: String?): String? = if (config.brandSelector) {
    if (requested != null) VaultLogger.w(
      "NativeFieldsManager",
      "selectedNetwork option is ignored when brandSelector is enabled",
    )
    // Null when no brand is selected, so the caller gets no network rather than the requested one.
    brandSelection.state.selectedBrand?.let { schemeFor(it) }
  } else {
    requested
  }

  /** Set the user-selected brand and update the UI. */
  fun setUserBrandSelection(brand: Brand) {
    // A false return means the selection was not accepted or did not change; then no UI update or
    // event happens.
    if (!brandSelection.setUserBrandSelection(brand)) return
    applyBrandDescriptions(lastBrandDescriptions)
    brandSelection.state.userSelection?.let {
      onEvent(NativeEvent.BrandUserSelection(it, brandSelection.state.matchedBrands))
    }
  }

  /** Update an individual field's placeholder, content description and styles. */
  fun updateFieldConfig(field: VaultFieldName, update: VaultFieldConfigUpdate) {
    when (field) {
      VaultFieldName.CardNumber ->
        cardNumberField?.let { f ->
          update.placeholder?.let { f.hint = it }
          update.contentDescription?.let { f.contentDescription = it }
        }
      VaultFieldName.ExpDate ->
        expiryField?.let { f ->
          update.placeholder?.let { f.hint = it }
          update.contentDescription?.let { f.contentDescription = it }
        }
      VaultFieldName.Cvv ->
        cvvField?.let { f ->
          update.placeholder?.let { f.hint = it }
          update.contentDescription?.let { f.contentDescription = it }
        }
      VaultFieldName.HolderName ->
        holderNameField?.let { f ->
          update.placeholder?.let { f.hint = it }
          update.contentDescription?.let { f.contentDescription = it }
        }
    }
    update.styles?.let {
      fieldStyles[field] = it
      restyle(field)
    }
  }

  /** Cancel all coroutines and release child-view references. */
  fun destroy() {
    // Cancelling the scope drops any BIN lookup in flight, so no brand events follow destroy. The
    // scope cannot be restarted after this, so the manager is not reusable.
    scope.cancel()
    cardNumberField = null
    expiryField = null
    cvvField = null
    holderNameField = null
    brandPicker = null
    fieldStates.clear()
    fieldLooks.clear()
    lastBrandDescriptions = emptyList()
    lastLookupDigits = ""
    brandSelection.reset()
  }

  // ── Field builders ─────────────────────────────────────────────────────────

  private fun buildCardNumberField(cfg: VaultFieldConfig?): CardNumberEditText {
    return CardNumberEditText(context).apply {
      hardenField()
      hint = cfg?.placeholder
      cfg?.contentDescription?.let { contentDescription = it }
      restyle(VaultFieldName.CardNumber, this)
      onDigitsChanged = { handleCardDigitsChanged(it) }
      setOnFocusChangeListener { _, hasFocus ->
        notifyFocusBlur(VaultFieldName.CardNumber, hasFocus)
      }
    }
  }

  private fun buildExpiryField(cfg: VaultFieldConfig?): ExpiryEditText {
    return ExpiryEditText(context).apply {
      hardenField()
      hint = cfg?.placeholder
      cfg?.contentDescription?.let { contentDescription = it }
      restyle(VaultFieldName.ExpDate, this)
      onValueChanged = { _, _, valid -> notifyChange(VaultFieldName.ExpDate, valid) }
      setOnFocusChangeListener { _, hasFocus ->
        notifyFocusBlur(VaultFieldName.ExpDate, hasFocus)
      }
    }
  }

  private fun buildCvvField(cfg: VaultFieldConfig): CvvEditText {
    return CvvEditText(context).apply {
      hardenField()
      hint = cfg.placeholder
      cfg.contentDescription?.let { contentDescription = it }
      restyle(VaultFieldName.Cvv, this)
      onValueChanged = { _, valid -> notifyChange(VaultFieldName.Cvv, valid) }
      setOnFocusChangeListener { _, hasFocus ->
        notifyFocusBlur(VaultFieldName.Cvv, hasFocus)
      }
    }
  }

  private fun buildHolderNameField(cfg: VaultFieldConfig): HolderNameEditText {
    return HolderNameEditText(context).apply {
      hardenField()
      hint = cfg.placeholder
      cfg.contentDescription?.let { contentDescription = it }
      restyle(VaultFieldName.HolderName, this)
      onValueChanged = { _, valid -> notifyChange(VaultFieldName.HolderName, valid) }
      setOnFocusChangeListener { _, hasFocus ->
        notifyFocusBlur(VaultFieldName.HolderName, hasFocus)
      }
    }
  }

  // ── Brand lookup ───────────────────────────────────────────────────────────

  /**
   * Handle PAN digit changes: notify change, trigger BIN lookup when appropriate,
   * clear brands when input is too short.
   */
  private fun handleCardDigitsChanged(digits: String) {
    VaultLogger.d("NativeFieldsManager", "handleCardDigitsChanged: length=${digits.length}")

    // Always notify change with field validity (card number format)
    notifyChange(VaultFieldName.CardNumber, cardNumberField?.isValid ?: false)

    // Clear brands if below threshold
    if (digits.length < 8) {
      lastLookupDigits = ""
      VaultLogger.d("NativeFieldsManager", "Too few digits (${digits.length} < 8) — skipping BIN lookup")
      if (lastBrandDescriptions.isNotEmpty()) {
        VaultLogger.d("NativeFieldsManager", "Clearing brands (was: ${lastBrandDescriptions.map { it.scheme }})")
        brandSelection.setMatchedBrands(emptyList())
        applyBrandDescriptions(emptyList())
        onEvent(NativeEvent.BrandNotDetected)
      }
      return
    }

    // No re-lookup in the 12–14 digit range once brands are known
    if (lastBrandDescriptions.isNotEmpty() && digits.length > 11 && digits.length < 15) {
      VaultLogger.d(
        "NativeFieldsManager",
        "Skipping re-lookup (already have brands ${lastBrandDescriptions.map { it.scheme }}, length=${digits.length})",
      )
      return
    }

    // Lookup BIN brands
    VaultLogger.d("NativeFieldsManager", "Launching BIN lookup for ${digits.length} digits")
    // Lookups are launched without cancelling earlier ones, so results may land out of order; a
    // result applies only while its digits begin those looked up last, as the person typed on from
    // them, and is dropped once digits were deleted or changed, or fell below 8.
    lastLookupDigits = digits
    scope.launch {
      val rawBrands = binClient.lookup(digits)
      if (!lastLookupDigits.startsWith(digits)) return@launch
      VaultLogger.d("NativeFieldsManager", "BIN lookup returned schemes: $rawBrands")

      val newDescs = filterBrandDescriptions(rawBrands, config.brands)
      VaultLogger.d("NativeFieldsManager", "Matched brand descriptions: ${newDescs.map { it.scheme }}")

      // Only emit if brands changed
      val newSchemes = newDescs.map { it.scheme }
      val oldSchemes = lastBrandDescriptions.map { it.scheme }
      // Compares schemes in order, so the same brands in a different order count as a change and
      // re-emit BrandDetected.
      if (newSchemes == oldSchemes) {
        VaultLogger.d("NativeFieldsManager", "Brands unchanged — skipping event emission")
        return@launch
      }

      brandSelection.setMatchedBrands(newDescs.map { it.brand })
      applyBrandDescriptions(newDescs)

      if (newDescs.isEmpty()) {
        VaultLogger.d("NativeFieldsManager", "No matched brands — emitting BrandNotDetected")
        onEvent(NativeEvent.BrandNotDetected)
      } else {
        val brands = newDescs.map { it.brand }
        VaultLogger.d("NativeFieldsManager", "Emitting BrandDetected: $brands")
        onEvent(NativeEvent.BrandDetected(brands))
      }
    }
  }

  /**
   * Apply a list of [BrandDescription]s to the UI fields.
   * Updates the card number and CVV fields and the brand picker.
   */
  private fun applyBrandDescriptions(descs: List<BrandDescription>) {
    lastBrandDescriptions = descs
    val selected = brandSelection.state.selectedBrand
    // Prefers the description of the selected brand; otherwise the first matched one. An empty
    // list yields null, which resets the card number and CVV fields.
    val desc = descs.firstOrNull { it.brand == selected } ?: descs.firstOrNull()
    cardNumberField?.updateBrandDescription(desc)
    cvvField?.setBrandDescription(desc)

    // Re-notify the card number validity after the brand description changed
    val isValidNow = cardNumberField?.isValid ?: false
    notifyChange(VaultFieldName.CardNumber, isValidNow)

    updateBrandPicker()
  }

  // ── Brand picker ───────────────────────────────────────────────────────────

  private fun buildBrandPicker(): Spinner = Spinner(context).apply {
    visibility = View.GONE
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long,
      ) {
        if (isBrandPickerUpdating) return
        // Spinner positions map one-to-one onto matchedBrands because the adapter is built from
        // that same list in the same order. The selected brand is the one updateBrandPicker set,
        // which the platform reports later; it is no user choice.
        val brand = brandSelection.state.matchedBrands.getOrNull(position) ?: return
        if (brand == brandSelection.state.selectedBrand) return
        setUserBrandSelection(brand)
      }

      override fun onNothingSelected(parent: AdapterView<*>) {}
    }
  }

  private fun updateBrandPicker() {
    val picker = brandPicker ?: return
    val state = brandSelection.state
    // The picker is shown only when there is a real choice: two or more matched brands.
    if (state.matchedBrands.size <= 1) {
      picker.visibility = View.GONE
      return
    }
    picker.visibility = View.VISIBLE
    // The flag suppresses onItemSelected while the adapter is replaced and the selection reset, so
    // rebuilding the list does not register as a user choice. It is cleared right after; the
    // selection the platform reports later is the selected brand, which the listener skips.
    isBrandPickerUpdating = true
    val items = state.matchedBrands.map { it.name }
    picker.adapter = ArrayAdapter(
      context,
      android.R.layout.simple_spinner_dropdown_item,
      items,
    )
    // Falls back to the first brand when nothing is selected or the selection is no longer among
    // the matched brands.
    val idx = state.matchedBrands.indexOfFirst { it == state.selectedBrand }.takeIf { it >= 0 } ?: 0
    picker.setSelection(idx)
    isBrandPickerUpdating = false
  }

  // ── Event notifications ────────────────────────────────────────────────────

  private fun notifyChange(field: VaultFieldName, valid: Boolean) {
    val rawLen: Int = when (field) {
      VaultFieldName.CardNumber -> cardNumberField?.rawDigits?.length ?: 0
      VaultFieldName.ExpDate -> expiryField?.text?.length ?: 0
      VaultFieldName.Cvv -> cvvField?.rawValue?.length ?: 0
      VaultFieldName.HolderName -> holderNameField?.rawValue?.length ?: 0
    }
    // Touched is sticky: once set by input or focus it stays true, even if the field is emptied.
    val prevTouched = fieldStates[field]?.touched == true
    val touched = prevTouched || rawLen > 0

    // No error is reported for an empty field
    val errorCode = when {
      // An empty field reports no error but is still invalid, so it keeps the form invalid without
      // showing a format error.
      rawLen == 0 -> null
      valid -> null
      else -> "format"
    }
    val newState = FieldState(
      valid = valid,
      length = rawLen,
      touched = touched,
      error = errorCode,
    )
    fieldStates[field] = newState
    restyle(field)
    onEvent(NativeEvent.FieldChange("change", field, newState, fieldStates.toMap()))
    emitFormValid()
  }

  private fun notifyFocusBlur(field: VaultFieldName, hasFocus: Boolean) {
    val prev = fieldStates[field] ?: FieldState()
    if (hasFocus) {
      // Only focus marks a field as touched; blur re-reports the state unchanged.
      fieldStates[field] = prev.copy(touched = true)
    }
    val newState = fieldStates[field] ?: prev
    restyle(field)
    onEvent(NativeEvent.FieldChange(if (hasFocus) "focus" else "blur", field, newState, fieldStates.toMap()))
  }

  private fun emitFormValid() {
    // Must match the fields built in createFormView. A configured but missing field has no state
    // and counts as an error.
    val visibleFields = buildList {
      if (config.fields.cardNumber != null) add(VaultFieldName.CardNumber)
      if (config.fields.holderName != null) add(VaultFieldName.HolderName)
      if (config.fields.expDate != null) add(VaultFieldName.ExpDate)
      add(VaultFieldName.Cvv)
    }
    val hasAnyError = visibleFields.any { field ->
      fieldStates[field]?.valid != true
    }
    // The value is true when at least one field is invalid, so it reads as "has error", not "is
    // valid".
    onEvent(NativeEvent.FormValid(hasAnyError, fieldStates.toMap()))
  }

  // ── Helpers ────────────────────────────────────────────────────────────────

  /** Restyles the field from the styles it has now and the states it is in. */
  private fun restyle(field: VaultFieldName, view: EditText? = fieldView(field)) {
    val styles = fieldStyles[field] ?: config.styles ?: return
    view ?: return
    view.applyStyles(styles, fieldStates[field]?.valid == true, fieldLooks.getOrPut(field) { FieldLook(view) })
  }

  private fun fieldView(field: VaultFieldName): EditText? = when (field) {
    VaultFieldName.CardNumber -> cardNumberField
    VaultFieldName.ExpDate -> expiryField
    VaultFieldName.Cvv -> cvvField
    VaultFieldName.HolderName -> holderNameField
  }

  private fun fieldParams(): LinearLayout.LayoutParams {
    val d = context.resources.displayMetrics.density
    return LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      (48 * d).toInt(),
    ).also { it.bottomMargin = (8 * d).toInt() }
  }
}
