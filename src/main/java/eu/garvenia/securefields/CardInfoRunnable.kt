package eu.garvenia.securefields

import eu.garvenia.securefields.model.CardInfo

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Reads the currently-detected card metadata and resumes the suspending
 * [SecureFieldsAndroid.getCardInfo] caller through the cancellable
 * continuation captured at construction.
 */
internal class CardInfoRunnable(
    private val cont: CancellableContinuation<CardInfo?>,
    private val sdk: SecureFieldsAndroid,
) : Runnable {
    override fun run() {
        // A null manager resumes the caller with null rather than an error; resume throws if the
        // continuation was already resumed.
        cont.resume(sdk.manager?.getCardInfo())
    }
}
