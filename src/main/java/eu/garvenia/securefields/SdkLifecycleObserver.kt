package eu.garvenia.securefields

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tears down the SDK when the host's lifecycle reaches `Lifecycle.Event.ON_DESTROY`.
 */
internal class SdkLifecycleObserver(
    private val sdk: SecureFieldsAndroid,
) : DefaultLifecycleObserver {
    /**
     * Host teardown also destroys the instance, so an instance that is not removed first still
     * gets released.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        sdk.destroy()
    }
}
