package ltd.gramtools.mtgram

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide tunnel state shared between the service and the UI. */
object TunnelBus {

    sealed interface Phase {
        data object Idle : Phase
        data object Up : Phase
        /** A connection attempt that did not come up. [at] makes successive failures distinct. */
        data class Failed(val message: String, val at: Long = System.nanoTime()) : Phase
    }

    /**
     * A StateFlow skips a value equal to its current one; that is why Failed carries [at].
     */
    val phase = MutableStateFlow<Phase>(Phase.Idle)
}
