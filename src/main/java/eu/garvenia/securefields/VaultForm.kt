/*
 * Shows the SDK's form view in Compose by wrapping it in a FrameLayout inside AndroidView. Both
 * the factory and update place the view so it fills the container, which lets the same view
 * instance move between containers without being added twice.
 */
package eu.garvenia.securefields

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Convenience Compose wrapper that renders the SecureFields form view.
 */
@Composable
public fun VaultForm(
    sdk: SecureFieldsAndroid,
    modifier: Modifier = Modifier
) {
    // Read on each composition; when null, the container stays empty.
    val formView = sdk.formView
    AndroidView(
        factory = { context ->
            FrameLayout(context).apply {
                if (formView != null) {
                    // On re-entering composition the form view may still sit in the old container.
                    (formView.parent as? ViewGroup)?.removeView(formView)
                    addView(formView, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ))
                }
            }
        },
        modifier = modifier,
        update = { container ->
            formView?.let {
                // Adding a view that already has a parent throws, so it is re-added only once it
                // has been detached.
                if (it.parent == null) {
                    container.removeAllViews()
                    container.addView(it, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ))
                }
            }
        }
    )
}
