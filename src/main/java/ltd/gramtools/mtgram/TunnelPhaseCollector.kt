/*
 * Mirrors tunnel bus phases into Compose state. running tracks whether the phase is Up, a Failed
 * phase sets a readable error, and Up clears that error. Haptic feedback fires on changes after
 * the first phase.
 */
package ltd.gramtools.mtgram

import android.view.View
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class TunnelPhaseCollector(
    private val first: Ref.BooleanRef,
    private val view: View,
    private val running: MutableState<Boolean>,
    private val linking: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : FlowCollector<TunnelBus.Phase> {
    override suspend fun emit(phase: TunnelBus.Phase) {
        val up = phase is TunnelBus.Phase.Up
        val failed = phase as? TunnelBus.Phase.Failed
        running.value = up
        // The first phase leaves linking untouched; every later phase sets it to false.
        if (!first.element) {
            linking.value = false
        }
        // Any phase that is neither Failed nor Up leaves error as it was.
        if (failed != null) {
            error.value = readableCoreError(failed.message)
        } else if (up) {
            error.value = null
        }
        // The initial phase only syncs state; haptics are for later changes.
        when {
            first.element -> {}
            failed != null -> view.performHapticFeedback(Feel.strong)
            up -> view.performHapticFeedback(Feel.soft)
        }
        // This flag is cleared last, so every check above still sees the first emission as first.
        first.element = false
    }

}
