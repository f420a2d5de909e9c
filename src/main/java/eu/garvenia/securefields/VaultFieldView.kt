package eu.garvenia.securefields

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Simple FrameLayout container that holds a vaulted field. Compose can embed this via
 * AndroidView.
 */
public class VaultFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Holds the one child this container hosts, so a later attach can remove it first.
     */
    private var fieldView: View? = null

    internal fun attachFieldView(view: View) {
        // Removing the previous child first keeps at most one field view inside the container.
        fieldView?.let { removeView(it) }
        fieldView = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
