package ltd.gramtools.mtgram

import androidx.compose.ui.graphics.Color

// The gradient of the connect page label while linking, and the background of the screen.
internal val Cyan = Color(0xFF22D3EE)
internal val Violet = Color(0xFF8B5CF6)
internal val Night = Color(0xFF0B1020)
