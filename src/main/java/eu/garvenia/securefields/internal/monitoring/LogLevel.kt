package eu.garvenia.securefields.internal.monitoring

/**
 * Log level of a monitoring log entry. [wireValue] is its serialised form.
 */
enum class LogLevel(val wireValue: String) {
    /**
     * The wire strings match the constant names exactly, so renaming a constant leaves the
     * serialised value unchanged.
     */
    OK("OK"),
    DEBUG("DEBUG"),
    VERBOSE("VERBOSE"),
    NOTICE("NOTICE"),
    WARNING("WARNING"),
    ERROR("ERROR"),
}
