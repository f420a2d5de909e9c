package eu.garvenia.securefields

/**
 * Typed exceptions thrown by the Android SDK.
 */
public sealed class SecureFieldsException(
    message: String,
) : Exception(message) {
    /**
     * A field failed to render.
     */
    public class FieldRenderFailed(
        fieldName: String,
    ) : SecureFieldsException("Failed to render field: $fieldName")

    /**
     * A method was called on an instance whose [SecureFieldsAndroid.destroy] has
     * already run.
     */
    public class InstanceDestroyed : SecureFieldsException("This SecureFieldsAndroid instance has been destroyed.")
}
