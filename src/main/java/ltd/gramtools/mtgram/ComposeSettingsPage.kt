package ltd.gramtools.mtgram

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/** The settings page: the field to paste a key and its add button, the app's version and the update button. */
@Composable
internal fun composeSettingsPage(
    submit: List<(String) -> Unit>,
    keyField: String,
    onAdd: () -> Unit,
    onUpdate: () -> Unit,
    onKeyField: (String) -> Unit,
    keyError: String,
    version: String,
    updateDetail: String,
    updateBusy: Boolean,
    onLater: () -> Unit,
    keyCount: Int,
) {
    val main = LocalContext.current as MainActivity
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            keyField, onKeyField, Modifier.fillMaxWidth(),
            label = { Text("Ссылка на ключ") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit[0](keyField) }),
        )
        Button(onAdd, enabled = main.keyBusy.value.isEmpty()) { Text("Добавить") }
        Text("Ключей: $keyCount из 3", style = MaterialTheme.typography.bodySmall)
        if (keyError.isNotEmpty()) Text(keyError, color = MaterialTheme.colorScheme.error)
        Text("Версия $version")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onUpdate, enabled = !updateBusy) { Text(main.updateTitle.value) }
            if (main.updateOffer.value != null && !updateBusy) OutlinedButton(onLater) { Text("Позже") }
        }
        if (updateDetail.isNotEmpty()) Text(updateDetail)
        if (updateBusy && main.progressText.value.isNotEmpty()) {
            Text(main.progressText.value)
            val fraction = main.progressFraction.value
            if (fraction != null) LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth())
        }
    }
}
