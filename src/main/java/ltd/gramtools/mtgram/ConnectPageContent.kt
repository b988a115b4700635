package ltd.gramtools.mtgram

import androidx.compose.runtime.Composable

/**
 * Captures every argument of composeConnectPage so the content can be passed around and
 * invoked later as a composable.
 */
internal class ConnectPageContent(
    private val tabs: List<() -> Unit>,
    private val chosen: ServerNode,
    private val servers: Map<String, ServerNode>,
    private val running: Boolean,
    private val linking: Boolean,
    private val banner: Boolean,
    private val connectedAt: Long,
    private val now: Long,
    private val error: String,
    private val traffic: String,
    private val onConnect: () -> Unit,
    private val onInstall: () -> Unit,
    private val onLater: () -> Unit,
    private val onMeasure: () -> Unit,
    private val latency: Int,
    private val keyCount: Int,
) {
    /**
     * Arguments are forwarded positionally, so this order must match composeConnectPage's parameter
     * list exactly.
     */
    @Composable
    operator fun invoke() = composeConnectPage(tabs, chosen, servers, running, linking, banner, connectedAt, now, error, traffic, onConnect, onInstall, onLater, onMeasure, latency, keyCount)
}
