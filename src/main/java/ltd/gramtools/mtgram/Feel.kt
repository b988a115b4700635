package ltd.gramtools.mtgram

import android.os.Build
import android.view.HapticFeedbackConstants

/**
 * The haptic feedback constants the app uses, one per meaning. Every constant
 * comes from `HapticFeedbackConstants`; CONFIRM and REJECT need API 30, so
 * older releases fall back to LONG_PRESS.
 */
internal object Feel {
    val click = HapticFeedbackConstants.KEYBOARD_TAP

    val soft = HapticFeedbackConstants.CLOCK_TICK

    val strong =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS

    val reject = strong

    val confirm =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS
}
