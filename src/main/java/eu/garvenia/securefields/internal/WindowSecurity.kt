/*
 * Walks a context's wrapper chain to find its Activity and reports whether that activity's window
 * lacks FLAG_SECURE. A null result means no activity or window was found, so the answer is unknown
 * rather than true or false.
 */
package eu.garvenia.securefields.internal

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager

internal object WindowSecurity {

    fun findActivity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    fun isFlagSecureMissing(context: Context): Boolean? {
        val activity = findActivity(context) ?: return null
        val window = activity.window ?: return null
        return (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) == 0
    }
}
