package eu.garvenia.securefields

/** Drops the pending submit continuation when the waiting caller is cancelled. */
internal class ClearSubmitContinuation(
    private val sdk: SecureFieldsAndroid,
) : (Throwable?) -> Unit {
    /**
     * Runs on cancellation, so a later submit result finds no continuation and is only sent to
     * listeners.
     */
    override fun invoke(cause: Throwable?) {
        sdk.submitContinuation = null
    }
}
