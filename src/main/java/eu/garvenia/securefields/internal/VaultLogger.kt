package eu.garvenia.securefields.internal

import android.util.Log

/** The SDK's log; debug lines are written only once [enabled] is set by `enableDebugLogging`. */
internal object VaultLogger {
    /**
     * Volatile so a change made on one thread is seen at once by threads that log.
     */
    @Volatile
    var enabled = false

    fun d(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }

    /**
     * Warnings and errors are written whether or not enabled is set.
     */
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
