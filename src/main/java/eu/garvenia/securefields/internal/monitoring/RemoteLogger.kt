package eu.garvenia.securefields.internal.monitoring

import eu.garvenia.securefields.internal.VaultHttp
import eu.garvenia.securefields.internal.VaultLogger
import eu.garvenia.securefields.internal.VaultTimeouts
import java.net.URL
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "RemoteLogger"

/**
 * Turns monitoring events into [SecureFieldsLog]s and sends them in batches, through a [LogQueue],
 * as a JSON array POSTed to [monitoringApiRoot] with the api key as a header. Best-effort: a failed
 * send is dropped. Nothing is queued when [enabled] is false.
 */
internal class RemoteLogger(
    private val tenantId: String,
    private val version: String,
    private val env: String,
    private val monitoringApiRoot: String,
    private val apiKey: String?,
    private val enabled: Boolean,
) {
    /**
     * One random id per logger ties together every log this instance sends.
     */
    private val instanceId = UUID.randomUUID().toString()
    /**
     * SupervisorJob keeps one failed send from cancelling the scope; IO suits the blocking HTTP
     * call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = LogQueue(scope) { send(it) }

    fun info(code: String, payload: JSONObject = JSONObject()) = log(LogLevel.OK, code, payload)

    fun warn(code: String, payload: JSONObject = JSONObject()) = log(LogLevel.WARNING, code, payload)

    fun error(code: String, payload: JSONObject = JSONObject()) = log(LogLevel.ERROR, code, payload)

    /** Sends what is buffered, then stops the logger once every send has ended. */
    fun shutdown() {
        queue.flush()
        // The scope is cancelled only after the pending sends have joined; cancelling at once
        // would cut off the final flush.
        scope.launch { queue.pendingSends().joinAll() }.invokeOnCompletion { scope.cancel() }
    }

    private fun log(level: LogLevel, code: String, payload: JSONObject) {
        // When off, no log is built, queued or sent, and no request is made.
        if (!enabled) return
        queue.enqueue(
            SecureFieldsLog(
                tenantId = tenantId,
                instanceId = instanceId,
                version = version,
                date = Instant.now().toString(),
                env = env,
                level = level,
                code = code,
                payload = payload,
            ),
        )
    }

    private fun send(batch: List<SecureFieldsLog>) {
        // Bad URLs and I/O errors land here too; the batch is dropped, not retried.
        runCatching {
            val response = VaultHttp.postJson(
                url = URL(monitoringApiRoot),
                body = JSONArray(batch.map { it.toJson() }).toString(),
                connectTimeout = VaultTimeouts.REMOTE_LOG_CONNECT,
                readTimeout = VaultTimeouts.REMOTE_LOG_READ,
                headers = apiKey?.let { mapOf("X-Api-Key" to it) } ?: emptyMap(),
            )
            // A non-success status is only logged as a warning.
            if (!response.isSuccess) VaultLogger.w(TAG, "Log batch dropped: HTTP ${response.code}")
        }.onFailure { VaultLogger.w(TAG, "Log batch dropped: ${it.message}") }
    }
}
