package ltd.gramtools.mtgram

import androidx.compose.runtime.Composable

/**
 * Captures the arguments of composeContent36 for later invocation as a composable function.
 */
internal class MainActivityContent36(
    private val items: List<(String) -> Unit>,
    private val textA: String,
    private val onA: () -> Unit,
    private val onB: () -> Unit,
    private val fnA: (String) -> Unit,
    private val textB: String,
    private val textC: String,
    private val textD: String,
    private val flag: Boolean,
    private val onC: () -> Unit,
    private val countA: Int,
) {
    /**
     * Positional forwarding; keep this order in step with composeContent36's signature.
     */
    @Composable
    operator fun invoke() = composeContent36(items, textA, onA, onB, fnA, textB, textC, textD, flag, onC, countA)
}
