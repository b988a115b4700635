package ltd.gramtools.mtgram

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The servers page: each key with its details and controls, then its servers with their latency;
 * a tap chooses a server, a long press chooses it and opens the connect page.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun composeServersPage(
    serverActions: List<(String) -> Unit>,
    chosen: ServerNode,
    servers: Map<String, ServerNode>,
    running: Boolean,
    keyBusy: Boolean,
    probing: Boolean,
    keyError: String,
    busyUrl: String,
    now: Long,
    connectedAt: Long,
    error: String,
    traffic: String,
    onMeasure: () -> Unit,
    onAddKey: () -> Unit,
    onChoose: (String) -> Unit,
    onSupport: (String) -> Unit,
    onRefresh: (String) -> Unit,
    onRemove: (String) -> Unit,
    onTab: (Int) -> Unit,
    keyCount: Int,
    serverCount: Int,
) {
    val main = LocalContext.current as MainActivity
    val day = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT)
    val minute = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT)
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Ключей: $keyCount из 3 · серверов: $serverCount", Modifier.weight(1f))
                TextButton(onMeasure, enabled = !probing && serverCount > 0) { Text("Проверить пинг") }
            }
            if (keyCount == 0) Button(onAddKey) { Text("Добавить ключ") }
            if (keyError.isNotEmpty()) Text(keyError, color = MaterialTheme.colorScheme.error)
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        }
        for (key in main.keys) {
            item(key.url) {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(key.title.ifBlank { "Ключ" }, style = MaterialTheme.typography.titleMedium)
                        if (key.used != null) Text(
                            "Использовано ${sizeText(key.used)}" + (key.total?.let { " из ${sizeText(it)}" } ?: "")
                        )
                        key.expires?.let {
                            Text(if (it < now) "Срок действия ключа истёк" else "Действует до ${day.format(Date(it))}")
                        }
                        key.announce?.let { Text(it) }
                        key.support?.let { link ->
                            Text("Поддержка", Modifier.clickable { onSupport(link) }, color = MaterialTheme.colorScheme.primary)
                        }
                        key.limitDetail?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        key.updated?.let { Text("Обновлён ${minute.format(Date(it))}", style = MaterialTheme.typography.bodySmall) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton({ onRefresh(key.url) }, enabled = !keyBusy) {
                                Text(if (busyUrl == key.url) "Обновляю…" else "Обновить")
                            }
                            OutlinedButton({ onRemove(key.url) }, enabled = !keyBusy) { Text("Удалить") }
                        }
                    }
                }
            }
            items(key.servers.filter { it.raw in servers }) { node ->
                val picked = node.raw == chosen.raw
                Row(
                    Modifier.fillMaxWidth()
                        .combinedClickable(onLongClick = { onChoose(node.raw); onTab(0) }) { onChoose(node.raw) }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(node.badge, style = MaterialTheme.typography.titleLarge)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(if (picked) "✓ ${node.title}" else node.title)
                        Text(node.detail, style = MaterialTheme.typography.bodySmall)
                        if (picked && running) {
                            val seconds = ((now - connectedAt) / 1000).coerceAtLeast(0)
                            Text("${seconds / 60} мин · $traffic", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    val measured = node.raw in main.latency
                    Text(
                        if (!measured) "" else main.latency[node.raw]?.let { "$it мс" } ?: "—",
                        Modifier.clickable { serverActions[0](node.raw) },
                    )
                }
            }
        }
    }
}
