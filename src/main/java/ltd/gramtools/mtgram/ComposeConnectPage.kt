package ltd.gramtools.mtgram

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import java.util.Locale

/**
 * The connect page: the chosen server, the connect button and its label, the error, the time and
 * traffic of the running connection, and the update banner.
 */
@Composable
internal fun composeConnectPage(
    tabs: List<() -> Unit>,
    chosen: ServerNode,
    servers: Map<String, ServerNode>,
    running: Boolean,
    linking: Boolean,
    banner: Boolean,
    connectedAt: Long,
    now: Long,
    error: String,
    traffic: String,
    onConnect: () -> Unit,
    onInstall: () -> Unit,
    onLater: () -> Unit,
    onMeasure: () -> Unit,
    latency: Int,
    keyCount: Int,
) {
    val main = LocalContext.current as MainActivity
    // The label pulses only while linking, so an idle page runs no animation.
    val pulse = if (linking) rememberInfiniteTransition(label = "pulse").animateFloat(
        0.35f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "alpha",
    ) else remember { mutableFloatStateOf(1f) }
    Column(
        Modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        val offer = main.updateOffer.value
        if (banner && offer != null) Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Доступна версия ${offer.version}")
                if (main.updateBusy.value) {
                    Text(main.progressText.value)
                    val fraction = main.progressFraction.value
                    if (fraction != null) LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth())
                    else LinearProgressIndicator(Modifier.fillMaxWidth())
                } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onInstall) { Text("Обновить") }
                    OutlinedButton(onLater) { Text("Позже") }
                }
            }
        }
        Card(Modifier.fillMaxWidth().clickable(onClick = if (keyCount == 0) tabs[2] else tabs[1])) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                if (chosen.raw in servers) {
                    Text(chosen.badge, style = MaterialTheme.typography.headlineSmall)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(chosen.title)
                        Text(chosen.detail, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(if (latency >= 0) "$latency мс" else "—", Modifier.clickable(onClick = onMeasure))
                } else Text("Добавьте ключ в настройках")
            }
        }
        Box(
            Modifier.size(180.dp).clip(CircleShape)
                .background(if (running) Violet.copy(alpha = 0.35f) else MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = chosen.raw in servers, role = Role.Button, onClick = onConnect),
            contentAlignment = Alignment.Center,
        ) {
            val label = when {
                running -> "Подключено"
                linking -> "Подключение…"
                else -> "Подключить"
            }
            AnimatedContent(label, label = "label") { text ->
                ConnectPageTextContent(if (running) text else null, linking, pulse)(this, text)
            }
        }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        if (running) {
            val seconds = ((now - connectedAt) / 1000).coerceAtLeast(0)
            Text(String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
            if (traffic.isNotEmpty()) Text(traffic)
        }
    }
}
