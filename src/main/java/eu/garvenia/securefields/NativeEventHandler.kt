/*
 * Passed to the fields manager as its onEvent callback, so every native event reaches the SDK's
 * listener dispatch.
 */
package eu.garvenia.securefields

import eu.garvenia.securefields.internal.NativeEvent

/**
 * Forwards internally emitted [NativeEvent]s to
 * [SecureFieldsAndroid.handleNativeEvent].
 */
internal class NativeEventHandler(
    private val sdk: SecureFieldsAndroid,
) : (NativeEvent) -> Unit {
    override fun invoke(event: NativeEvent) {
        // Converts the event into a typed payload and notifies each registered listener.
        sdk.handleNativeEvent(event)
    }
}
