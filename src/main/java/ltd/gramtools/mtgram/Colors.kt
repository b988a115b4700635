package ltd.gramtools.mtgram

import androidx.compose.ui.graphics.Color

// The gradient of the connect page label while linking.
internal val Cyan = Color(0xFF22D3EE)
internal val Violet = Color(0xFF8B5CF6)
