package eu.garvenia.securefields.internal.monitoring

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * In-memory burst-batching log queue.
 *
 * Accumulates logs in memory. Flushes **only** when:
 *  - [batchSize] logs are queued, or
 *  - [flushDelayMs] elapses after the first buffered log, or
 *  - [maxBatchBytes] of serialised log payload is exceeded, or
 *  - [flush] is called explicitly.
 *
 * Best-effort: if a send fails, those logs are dropped.
 */
internal class LogQueue(
    private val scope: CoroutineScope,
    private val batchSize: Int = 16,
    private val flushDelayMs: Long = 2_000L,
    private val maxBatchBytes: Int = 64_000,
    private val sender: suspend (List<SecureFieldsLog>) -> Unit,
) {
    private val lock = Any()
    private val buffer = ArrayList<SecureFieldsLog>()
    private var bufferedBytes = 0
    private var flushJob: Job? = null
    private val pendingSends = ArrayList<Job>()

    /** Add a log to the buffer. May trigger an immediate or deferred flush. */
    fun enqueue(event: SecureFieldsLog) {
        // Size is measured as the length of the serialised JSON string in characters, not in
        // encoded bytes.
        val eventSize = event.toJson().toString().length
        val exceedsBudget =
            synchronized(lock) {
                // A single event larger than maxBatchBytes is still accepted when the buffer is
                // empty, so a batch always holds at least one log.
                buffer.isNotEmpty() && bufferedBytes + eventSize > maxBatchBytes
            }
        // The existing buffer is sent before the new event is added, so the new event starts the
        // next batch.
        if (exceedsBudget) flush()

        val readyToFlush =
            synchronized(lock) {
                buffer.add(event)
                bufferedBytes += eventSize
                buffer.size >= batchSize
            }
        if (readyToFlush) {
            flush()
        } else {
            scheduleFlush()
        }
    }

    private fun scheduleFlush() {
        // The delay runs from the first log buffered since the last flush; later logs never push
        // the deadline back.
        if (flushJob?.isActive == true) return
        flushJob =
            scope.launch {
                delay(flushDelayMs)
                flush()
            }
    }

    /**
     * Immediately flush the current buffer. Returns the [Job] for the in-flight
     * send, or null if the buffer was empty. Safe to call repeatedly.
     */
    fun flush(): Job? {
        // Cancelling the timer first keeps an explicit or size-triggered flush from being followed
        // by an empty timed one.
        flushJob?.cancel()
        flushJob = null
        val batch =
            synchronized(lock) {
                // This returns from flush itself, so an empty buffer launches no send and yields
                // null.
                if (buffer.isEmpty()) return null
                val snapshot = buffer.toList()
                buffer.clear()
                bufferedBytes = 0
                snapshot
            }
        // The send runs outside the lock, so enqueue is never blocked by a slow sender.
        val job = scope.launch { sender(batch) }
        synchronized(lock) { pendingSends += job }
        // Finished sends remove themselves, so pendingSends() lists only sends still running.
        job.invokeOnCompletion { synchronized(lock) { pendingSends.remove(job) } }
        return job
    }

    /** Awaitable snapshot of all in-flight sends. */
    fun pendingSends(): List<Job> = synchronized(lock) { pendingSends.toList() }
}
