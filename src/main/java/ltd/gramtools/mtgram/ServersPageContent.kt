package ltd.gramtools.mtgram

import androidx.compose.runtime.Composable

/**
 * Holds the arguments of composeServersPage so it can be invoked later as a composable.
 */
internal class ServersPageContent(
    private val serverActions: List<(String) -> Unit>,
    private val chosen: ServerNode,
    private val servers: Map<String, ServerNode>,
    private val running: Boolean,
    private val keyBusy: Boolean,
    private val probing: Boolean,
    private val keyError: String,
    private val busyUrl: String,
    private val now: Long,
    private val connectedAt: Long,
    private val error: String,
    private val traffic: String,
    private val onMeasure: () -> Unit,
    private val onAddKey: () -> Unit,
    private val onChoose: (String) -> Unit,
    private val onSupport: (String) -> Unit,
    private val onRefresh: (String) -> Unit,
    private val onRemove: (String) -> Unit,
    private val onTab: (Int) -> Unit,
    private val keyCount: Int,
    private val serverCount: Int,
) {
    /**
     * Order is positional: here keyError and busyUrl come before now and connectedAt, unlike on the
     * connect page, so swapping them would still compile.
     */
    @Composable
    operator fun invoke() = composeServersPage(serverActions, chosen, servers, running, keyBusy, probing, keyError, busyUrl, now, connectedAt, error, traffic, onMeasure, onAddKey, onChoose, onSupport, onRefresh, onRemove, onTab, keyCount, serverCount)
}
