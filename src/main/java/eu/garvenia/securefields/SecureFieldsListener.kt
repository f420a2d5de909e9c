package eu.garvenia.securefields

import eu.garvenia.securefields.events.BrandDetectedPayload
import eu.garvenia.securefields.events.BrandUserSelectionPayload
import eu.garvenia.securefields.events.ErrorPayload
import eu.garvenia.securefields.events.FieldStatePayload
import eu.garvenia.securefields.events.FormValidPayload
import eu.garvenia.securefields.events.SecurityWarningPayload
import eu.garvenia.securefields.model.SubmitResult

/**
 * Listener for `SecureFieldsAndroid` events. Every method has a default no-op
 * implementation, so callers can implement only the events they care about.
 */
public interface SecureFieldsListener {
    /** The form is ready to accept input. */
    public fun onReady() {}

    /** Emitted when a field value changes. */
    public fun onChange(payload: FieldStatePayload) {}

    /** Emitted when any field receives focus. */
    public fun onFocus(payload: FieldStatePayload) {}

    /** Emitted when any field loses focus. */
    public fun onBlur(payload: FieldStatePayload) {}

    /** Emitted when the all-fields validity state changes. */
    public fun onFormValid(payload: FormValidPayload) {}

    /** Emitted when a card brand was detected. */
    public fun onBrandDetected(payload: BrandDetectedPayload) {}

    /** Emitted when no card brand was detected. */
    public fun onBrandNotDetected() {}

    /**
     * Emitted when the user must choose a processing network.
     */
    public fun onBrandUserSelection(payload: BrandUserSelectionPayload) {}

    /** Emitted when tokenization starts. */
    public fun onTokenizeStart() {}

    /** Emitted when the tokenize call returns (success or error). */
    public fun onTokenizeResult(result: SubmitResult) {}

    /** Error reported by the SDK. */
    public fun onError(payload: ErrorPayload) {}

    /**
     * Emitted when the SDK raises a security warning.
     */
    public fun onSecurityWarning(payload: SecurityWarningPayload) {}
}
