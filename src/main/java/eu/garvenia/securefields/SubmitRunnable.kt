package eu.garvenia.securefields

import eu.garvenia.securefields.model.SubmitOptions
import eu.garvenia.securefields.model.SubmitResult

import kotlinx.coroutines.launch

/**
 * Collects the current field input and dispatches the tokenization call onto
 * [SecureFieldsAndroid.submitScope]. When the tokenize call returns, the result
 * is fanned out to `onTokenizeResult` listeners and resumes the suspending
 * `submit(options)` caller.
 *
 * If the fields are not rendered or input collection fails, the pending
 * continuation is resumed right away with a [SubmitResult.Error].
 */
internal class SubmitRunnable(
    private val sdk: SecureFieldsAndroid,
    private val options: SubmitOptions?,
) : Runnable {
    override fun run() {
        val m = sdk.manager
        // A missing manager means the fields are not rendered; the waiting caller gets an error
        // right away and nothing is tokenized.
        if (m == null) {
            val err = SubmitResult.Error("SDK not rendered", "NOT_RENDERED")
            sdk.submitContinuation?.invoke(err)
            sdk.submitContinuation = null
            return
        }

        val cardData = m.collectCardData()
        if (cardData == null) {
            val err = SubmitResult.Error("Unable to collect card data", "COLLECTION_FAILED")
            sdk.submitContinuation?.invoke(err)
            sdk.submitContinuation = null
            return
        }

        // An explicit selectedNetwork is passed through the manager's resolution, not used as
        // given.
        val baseOptions = options ?: SubmitOptions()
        val resolvedNetwork = m.resolveSelectedNetwork(options?.selectedNetwork)
        val resolvedOptions = baseOptions.copy(selectedNetwork = resolvedNetwork)

        // Tokenizing runs on submitScope, so run returns before a result exists.
        sdk.submitScope.launch {
            val result = sdk.tokenizerClient.tokenize(cardData, resolvedOptions)
            sdk.dispatch { it.onTokenizeResult(result) }
            // Clearing before invoking means the continuation is resumed at most once, even if a
            // cancellation handler also runs.
            val cb = sdk.submitContinuation
            sdk.submitContinuation = null
            cb?.invoke(result)
        }
    }
}
