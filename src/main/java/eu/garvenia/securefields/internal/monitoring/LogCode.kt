package eu.garvenia.securefields.internal.monitoring

/**
 * Event codes for remote monitoring logs.
 */
object LogCode {
    // SDK lifecycle
    const val INIT_SDK: String = "INIT_SDK"
    /**
     * These codes are plain strings, so any renamed value changes what the monitoring backend
     * receives.
     */
    const val RENDER: String = "RENDER"
    const val FORM_READY: String = "FORM_READY"

    // Field interaction
    const val FIELD_FOCUS: String = "FIELD_FOCUS"
    const val FIELD_BLUR: String = "FIELD_BLUR"

    // Brand detection
    const val BRAND_DETECTED: String = "BRAND_DETECTED"
    const val BRAND_NOT_DETECTED: String = "BRAND_NOT_DETECTED"

    // Tokenization
    const val SUBMIT: String = "SUBMIT"
    const val SUBMIT_SUCCESS: String = "SUBMIT_SUCCESS"

    // Error
    const val ERROR: String = "ERROR"

    // Destroy
    const val DESTROY: String = "DESTROY"
}
