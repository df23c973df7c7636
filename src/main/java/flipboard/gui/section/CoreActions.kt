/*
 * Draws an item's like, comment, share and flip actions as a Compose row built from Compose-backed
 * states, and reports each tap to one callback with the action and a flag. The caller owns the
 * states: a tap changes nothing here, so the caller must update them for the row to change.
 */
package flipboard.gui.section

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R
import theme.LocalAppTheme

/** What a tap on the core actions bar asks for. */
enum class CoreAction { LIKE, COMMENT, SHARE, FLIP, TOPIC }

/** The kind of service an item's actions go to. */
enum class CoreActionService {
    FLIPBOARD, MASTODON, EXTERNAL;

    companion object {
        /**
         * Matching is exact: "flipboard" and "mastodon" map to their services, and anything else,
         * even "Flipboard", maps to EXTERNAL.
         */
        @JvmStatic
        fun fromServiceName(name: String) = when (name) {
            "flipboard" -> FLIPBOARD
            "mastodon" -> MASTODON
            else -> EXTERNAL
        }
    }
}

/** One action's state; each field is Compose state, so the bar redraws when it changes. */
class ActionState {
    /**
     * A new action starts disabled and unselected, at count 0, with its count shown once it rises
     * above 0.
     */
    var isEnabled by mutableStateOf(false)
    var showCount by mutableStateOf(true)
    var isSelected by mutableStateOf(false)
    var count by mutableIntStateOf(0)
}

class CoreActionStates {
    /**
     * This is plain state rather than Compose state, and CoreActions does not read it.
     */
    var serviceType = CoreActionService.FLIPBOARD
    val likeState = ActionState()
    val commentState = ActionState()
    val shareState = ActionState()
    /**
     * Drives the flip button.
     */
    val shareUrlState = ActionState()
}

/**
 * Like, comment, share and share-URL (a flip of the item's URL into a magazine), each with its
 * count when it shows one; a disabled action is dimmed and takes no taps, a selected one shows in
 * the accent colour. A like tap passes the new like state.
 */
@Composable
fun CoreActions(states: CoreActionStates, centerAllActions: Boolean, backgroundAlwaysDark: Boolean, onCoreActionClick: ((CoreAction, Boolean) -> Unit)?) {
    val theme = LocalAppTheme.current
    // On an always-dark background the text is white; otherwise it uses the theme's primary text
    // colour.
    val color = if (backgroundAlwaysDark) Color.White else theme.textPrimary
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (centerAllActions) Arrangement.SpaceEvenly else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag is the like state after the tap, so a tap on a selected like sends false. The
        // other actions send false, TOPIC is never sent, and a null callback ignores taps.
        ActionButton(R.string.core_action_like, states.likeState, color) { onCoreActionClick?.invoke(CoreAction.LIKE, !states.likeState.isSelected) }
        ActionButton(R.string.core_action_comment, states.commentState, color) { onCoreActionClick?.invoke(CoreAction.COMMENT, false) }
        ActionButton(R.string.core_action_share, states.shareState, color) { onCoreActionClick?.invoke(CoreAction.SHARE, false) }
        ActionButton(R.string.core_action_flip, states.shareUrlState, color) { onCoreActionClick?.invoke(CoreAction.FLIP, false) }
    }
}

@Composable
private fun ActionButton(@StringRes label: Int, state: ActionState, color: Color, onClick: () -> Unit) {
    val theme = LocalAppTheme.current
    val tint = when {
        // Disabled wins over selected: an action that is both disabled and selected is dimmed, not
        // accented.
        !state.isEnabled -> color.copy(alpha = 0.4f)
        state.isSelected -> theme.accent
        else -> color
    }
    // A count of 3 reads as "label 3"; a count of 0 or a hidden count shows the label alone.
    val text = stringResource(label) + if (state.showCount && state.count > 0) " ${state.count}" else ""
    // clickable comes before padding, so the padded area takes taps too.
    BasicText(
        text,
        Modifier.clickable(enabled = state.isEnabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 12.dp),
        style = theme.textStyle.copy(color = tint),
    )
}
