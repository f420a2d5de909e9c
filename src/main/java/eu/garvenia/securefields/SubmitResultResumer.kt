package eu.garvenia.securefields

import eu.garvenia.securefields.model.SubmitResult

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Forwards a [SubmitResult] to a [CancellableContinuation] captured at
 * construction.
 */
internal class SubmitResultResumer(
    private val cont: CancellableContinuation<SubmitResult>,
) : (SubmitResult) -> Unit {
    /**
     * Must be invoked at most once per continuation; a second resume throws.
     */
    override fun invoke(result: SubmitResult) {
        cont.resume(result)
    }
}
