/*
 * Turns the view flow's lifecycle calls and listener callbacks into remote log entries, each made
 * of a LogCode and an optional JSON payload and passed to one RemoteLogger. start emits INIT_SDK
 * with a summary of the config, and the listener overrides log focus, blur, brand and tokenize
 * events as they arrive. The tokenize callbacks also update the session counters, which are read
 * only when unmount builds the DESTROY payload. unmount shuts the logger down after logging, so it
 * belongs at the end of the session.
 */
package eu.garvenia.securefields.internal.monitoring

import eu.garvenia.securefields.SecureFieldsListener
import eu.garvenia.securefields.config.SecureFieldsConfig
import eu.garvenia.securefields.events.BrandDetectedPayload
import eu.garvenia.securefields.events.FieldStatePayload
import eu.garvenia.securefields.model.Brand
import eu.garvenia.securefields.model.SubmitResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facade the view flow drives: emits SDK lifecycle logs and forwards
 * [SecureFieldsListener] events to the remote logger.
 *
 * Holds per-instance submit counters / error codes so the DESTROY payload can
 * summarise session activity.
 */
internal class MonitoringCoordinator(
    tenantId: String,
    version: String,
    env: String,
    monitoringApiRoot: String,
    apiKey: String?,
    monitoringEnabled: Boolean,
    private val logger: RemoteLogger =
        RemoteLogger(
            tenantId = tenantId,
            version = version,
            env = env,
            monitoringApiRoot = monitoringApiRoot,
            apiKey = apiKey,
            enabled = monitoringEnabled,
        ),
) : SecureFieldsListener {
    /**
     * Incremented once per onTokenizeStart, whatever the outcome, so it can exceed the successes
     * plus the recorded error codes.
     */
    private var submitAttempts = 0
    private var submitSuccessCount = 0
    private val submitErrorCodes = ArrayList<String>()

    /** Logs SDK initialisation with a summary of [config]. */
    fun start(config: SecureFieldsConfig) {
        logger.info(LogCode.INIT_SDK, buildInitPayload(config))
    }

    fun logRender() {
        logger.info(LogCode.RENDER)
    }

    /** Logs the session summary and shuts the logger down. */
    fun unmount() {
        // The summary is logged before shutdown so that DESTROY reaches the logger while it is
        // still running.
        logger.info(LogCode.DESTROY, buildDestroyPayload())
        logger.shutdown()
    }

    override fun onReady() {
        logger.info(LogCode.FORM_READY)
    }

    override fun onFocus(payload: FieldStatePayload) {
        logger.info(LogCode.FIELD_FOCUS, JSONObject().put("fieldName", payload.fieldName))
    }

    override fun onBlur(payload: FieldStatePayload) {
        logger.info(LogCode.FIELD_BLUR, JSONObject().put("fieldName", payload.fieldName))
    }

    override fun onBrandDetected(payload: BrandDetectedPayload) {
        // Only brand names are sent; two detected brands give a two-element array of names.
        logger.info(LogCode.BRAND_DETECTED, JSONObject().put("brands", JSONArray(payload.brands.map { it.name })))
    }

    override fun onBrandNotDetected() {
        // This is the only callback logged at warn level.
        logger.warn(LogCode.BRAND_NOT_DETECTED)
    }

    override fun onTokenizeStart() {
        submitAttempts++
        logger.info(LogCode.SUBMIT)
    }

    override fun onTokenizeResult(result: SubmitResult) {
        when (result) {
            is SubmitResult.Success -> {
                submitSuccessCount++
                logger.info(LogCode.SUBMIT_SUCCESS)
            }

            is SubmitResult.Error -> {
                // An error with a null code still logs ERROR with an empty object, but it adds
                // nothing to the summary's code list.
                result.code?.let { submitErrorCodes += it }
                logger.error(
                    LogCode.ERROR,
                    JSONObject().apply { result.code?.let { put("code", it) } },
                )
            }
        }
    }

    private fun buildInitPayload(config: SecureFieldsConfig): JSONObject =
        JSONObject().apply {
            put("brands", JSONArray(config.brands.map(Brand::name)))
            put("brandSelector", config.brandSelector)
            put(
                "fields",
                JSONObject().apply {
                    // Each flag is true when that field is configured; cvv is reported as true
                    // whatever the config holds.
                    put("cardNumber", config.fields.cardNumber != null)
                    put("holderName", config.fields.holderName != null)
                    put("expDate", config.fields.expDate != null)
                    put("cvv", true)
                },
            )
        }

    private fun buildDestroyPayload(): JSONObject =
        JSONObject().apply {
            put("submitAttempts", submitAttempts)
            put("submitSuccesses", submitSuccessCount)
            // The key is left out when there are no codes, so two successful submits give
            // {"submitAttempts":2,"submitSuccesses":2}.
            if (submitErrorCodes.isNotEmpty()) {
                put("submitErrorCodes", JSONArray(submitErrorCodes))
            }
        }
}
