package eu.garvenia.securefields.internal

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import eu.garvenia.securefields.config.VaultStyles

/** Keeps the card value inside the field: no saved instance state, no autofill, no copy/cut/paste menu. */
internal fun EditText.hardenField() {
    // Keeps the text out of the saved instance state Bundle.
    isSaveEnabled = false
    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    isLongClickable = false
    // Action modes whose onCreateActionMode returns false never open, so no copy, cut or paste
    // menu appears.
    customSelectionActionModeCallback = NoActionMode
    customInsertionActionModeCallback = NoActionMode
}

/** Applies the style strings that are set; a value that does not parse is left out. */
internal fun EditText.applyStyles(styles: VaultStyles) {
    styles.color?.let(::parseColor)?.let { setTextColor(it) }
    styles.placeholderColor?.let(::parseColor)?.let { setHintTextColor(it) }
    styles.backgroundColor?.let(::parseColor)?.let { background = ColorDrawable(it) }
    // "16px" gives (COMPLEX_UNIT_DIP, 16f); a bare "16" gives sp.
    styles.fontSize?.let(::parseSize)?.let { (unit, value) -> setTextSize(unit, value) }
    // setLineHeight takes pixels, so the size is converted first: "20dp" at density 2 gives 40.
    styles.lineHeight?.let(::parseSize)?.let { (unit, value) ->
        setLineHeight(TypedValue.applyDimension(unit, value, resources.displayMetrics).toInt())
    }
    if (styles.fontFamily != null || styles.fontWeight != null) {
        // "bold", "600" or "700" give bold; "500", "normal" and text that does not parse count as
        // 0 and give normal.
        val bold = styles.fontWeight.let { it == "bold" || (it?.toIntOrNull() ?: 0) >= 600 }
        val style = if (bold) Typeface.BOLD else Typeface.NORMAL
        // Without a family, the current typeface is kept and only its style changes.
        typeface = styles.fontFamily?.let { Typeface.create(it, style) } ?: Typeface.create(typeface, style)
    }
}

/**
 * Puts back [look], the field's own look, then applies [styles] with the overrides of the states the
 * field is in: empty while it holds no text, else valid or invalid; focus on top. An override sets
 * only what it names; placeholder's colour is the hint colour.
 */
internal fun EditText.applyStyles(styles: VaultStyles, valid: Boolean, look: FieldLook) {
    // Restoring first stops one state's overrides from lasting into the next, e.g. an invalid
    // colour after the text turns valid.
    look.restore(this)
    val state = when {
        text.isEmpty() -> styles.empty
        valid -> styles.valid
        else -> styles.invalid
    }
    // Later wins: base, then the state, then focus. takeIf gives null when unfocused, which leaves
    // the styles unchanged.
    val shown = styles overriddenBy state overriddenBy styles.focus.takeIf { isFocused }
    // The placeholder style's colour beats any placeholderColor set by a state or by focus.
    applyStyles(shown.copy(placeholderColor = styles.placeholder?.color ?: shown.placeholderColor))
}

/** These styles with what [overrides] sets put over them. */
private infix fun VaultStyles.overriddenBy(overrides: VaultStyles?): VaultStyles = if (overrides == null) this else copy(
    fontFamily = overrides.fontFamily ?: fontFamily,
    fontSize = overrides.fontSize ?: fontSize,
    lineHeight = overrides.lineHeight ?: lineHeight,
    fontWeight = overrides.fontWeight ?: fontWeight,
    color = overrides.color ?: color,
    placeholderColor = overrides.placeholderColor ?: placeholderColor,
    backgroundColor = overrides.backgroundColor ?: backgroundColor,
)

/** The field's own look, taken before any style is applied: what a style that sets nothing leaves. */
internal class FieldLook(field: EditText) {
    private val textColors = field.textColors
    private val hintColors = field.hintTextColors
    private val background = field.background
    private val textSize = field.textSize
    private val lineSpacingExtra = field.lineSpacingExtra
    private val lineSpacingMultiplier = field.lineSpacingMultiplier
    private val typeface = field.typeface

    fun restore(field: EditText) {
        field.setTextColor(textColors)
        field.setHintTextColor(hintColors)
        field.background = background
        // textSize is in pixels, so it goes back in COMPLEX_UNIT_PX; restoring it as sp would
        // scale it twice.
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // setLineHeight works through line spacing, so putting back extra and multiplier undoes
        // it.
        field.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        field.typeface = typeface
    }
}

/**
 * Color.parseColor throws on an unknown name or format; that becomes null, and the setting is
 * skipped.
 */
private fun parseColor(value: String): Int? = runCatching { Color.parseColor(value.trim()) }.getOrNull()

/** "16", "16sp", "16px" or "16dp"; CSS pixels are density-independent, so px is read as dp. */
private fun parseSize(value: String): Pair<Int, Float>? {
    // " 12.5 sp " and ".5" match; "16em" or "-2" give null.
    val match = Regex("""^\s*([0-9]*\.?[0-9]+)\s*(sp|px|dp)?\s*$""").find(value) ?: return null
    val unit = if (match.groupValues[2] == "sp" || match.groupValues[2].isEmpty()) {
        TypedValue.COMPLEX_UNIT_SP
    } else {
        TypedValue.COMPLEX_UNIT_DIP
    }
    return unit to match.groupValues[1].toFloat()
}

private object NoActionMode : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = false
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false
    override fun onDestroyActionMode(mode: ActionMode) {}
}
