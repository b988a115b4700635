package ltd.gramtools.mtgram

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

/**
 * Captures every argument of composeContent13 so the content can be passed around as a plain
 * two-argument composable function.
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
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are forwarded positionally, so this order must match composeContent13's parameter
     * list exactly; changed is passed through untouched.
     */
    override fun invoke(composer: Composer, changed: Int) = composeContent13(items, node, map, flagA, flagB, flagC, timeA, timeB, textA, textB, onA, onB, onC, onD, countA, countB, composer, changed)
}
