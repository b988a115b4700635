/*
 * Renders centred page status text. While busy it pulses with the shared alpha state and is
 * painted with a cyan-to-violet gradient; once idle it is fully opaque and turns green if a notice
 * is set.
 */
package ltd.gramtools.mtgram

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class ConnectPageTextContent(
    private val notice: String?,
    private val busy: Boolean,
    private val pulse: State<Float>,
) {
    @Composable
    operator fun invoke(
        target: AnimatedContentScope,
        text: String,
    ) {
        // Busy takes precedence over the notice: the green colour applies only when busy is false
        // and notice is non-null, and pulse.value is read only while busy.
        Text(
            text = text,
            modifier = Modifier.alpha(if (busy) pulse.value else 1f),
            color = if (notice != null && !busy) Color(0xFF4DE699) else Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = if (busy) TextStyle(
                brush = Brush.horizontalGradient(listOf(Cyan, Violet)),
            ) else TextStyle.Default,
        )
    }
}
