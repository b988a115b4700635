package ltd.gramtools.mtgram

import androidx.compose.runtime.Composable

/**
 * Captures every argument of composeContent13 so the content can be passed around and
 * invoked later as a composable.
 */
internal class MainActivityContent13(
    private val items: List<() -> Unit>,
    private val node: ServerNode,
    private val map: Map<String, ServerNode>,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val flagC: Boolean,
    private val timeA: Long,
    private val timeB: Long,
    private val textA: String,
    private val textB: String,
    private val onA: () -> Unit,
    private val onB: () -> Unit,
    private val onC: () -> Unit,
    private val onD: () -> Unit,
    private val countA: Int,
    private val countB: Int,
) {
    /**
     * Arguments are forwarded positionally, so this order must match composeContent13's parameter
     * list exactly.
     */
    @Composable
    operator fun invoke() = composeContent13(items, node, map, flagA, flagB, flagC, timeA, timeB, textA, textB, onA, onB, onC, onD, countA, countB)
}
