package ltd.gramtools.mtgram

import androidx.compose.runtime.Composable

/**
 * Holds the arguments of composeContent24 so it can be invoked later as a composable.
 */
internal class MainActivityContent24(
    private val items: List<(String) -> Unit>,
    private val node: ServerNode,
    private val map: Map<String, ServerNode>,
    private val flagA: Boolean,
    private val flagB: Boolean,
    private val flagC: Boolean,
    private val textA: String,
    private val textB: String,
    private val timeA: Long,
    private val timeB: Long,
    private val textC: String,
    private val textD: String,
    private val onA: () -> Unit,
    private val onB: () -> Unit,
    private val fnA: (String) -> Unit,
    private val fnB: (String) -> Unit,
    private val fnC: (String) -> Unit,
    private val fnD: (String) -> Unit,
    private val fnE: (Int) -> Unit,
    private val countA: Int,
    private val countB: Int,
) {
    /**
     * Order is positional: here textA and textB come before timeA and timeB, unlike the
     * thirteen-argument variant, so swapping them would still compile.
     */
    @Composable
    operator fun invoke() = composeContent24(items, node, map, flagA, flagB, flagC, textA, textB, timeA, timeB, textC, textD, onA, onB, fnA, fnB, fnC, fnD, fnE, countA, countB)
}
