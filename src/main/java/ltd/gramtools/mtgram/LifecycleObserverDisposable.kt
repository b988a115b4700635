/*
 * Unregisters the observer from the lifecycle whenever Compose disposes the effect, whether on
 * leaving composition or on a key change.
 */
package ltd.gramtools.mtgram

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
