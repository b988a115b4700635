package ltd.gramtools.mtgram

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.io.File

// Plain reads and writes of the update states that MainActivity holds.
internal fun setUpdateBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setUpdateDetail(state: MutableState<String>, value: String) { state.value = value }

internal fun setOffer(state: MutableState<AppUpdate.Release?>, value: AppUpdate.Release?) { state.value = value }

internal fun setBanner(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setUpdateTitle(state: MutableState<String>, value: String) { state.value = value }

internal fun setProgressRatio(state: MutableState<Float?>, value: Float?) { state.value = value }

internal fun setProgressText(state: MutableState<String>, value: String) { state.value = value }

internal fun setTab(state: MutableIntState, value: Int) { state.intValue = value }

internal fun getSavedFile(state: MutableState<File?>): File? = state.value

internal fun setSavedFile(state: MutableState<File?>, value: File?) { state.value = value }
