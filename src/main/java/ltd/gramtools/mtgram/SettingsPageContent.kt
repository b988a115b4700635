package ltd.gramtools.mtgram

import androidx.compose.runtime.Composable

/**
 * Captures the arguments of composeSettingsPage for later invocation as a composable function.
 */
internal class SettingsPageContent(
    private val submit: List<(String) -> Unit>,
    private val keyField: String,
    private val onAdd: () -> Unit,
    private val onUpdate: () -> Unit,
    private val onKeyField: (String) -> Unit,
    private val keyError: String,
    private val version: String,
    private val updateDetail: String,
    private val updateBusy: Boolean,
    private val onLater: () -> Unit,
    private val keyCount: Int,
) {
    /**
     * Positional forwarding; keep this order in step with composeSettingsPage's signature.
     */
    @Composable
    operator fun invoke() = composeSettingsPage(submit, keyField, onAdd, onUpdate, onKeyField, keyError, version, updateDetail, updateBusy, onLater, keyCount)
}
