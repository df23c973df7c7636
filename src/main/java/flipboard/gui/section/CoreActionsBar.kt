/*
 * Hosts the Compose `CoreActions` bar inside a classic Android view hierarchy, so XML layouts and
 * Java code can use it. Each setting is held in Compose state and read by `Content()` inside
 * `AppThemeWrapper`. Changing `centerAllActions` or `backgroundAlwaysDark` therefore recomposes
 * the bar.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView
import theme.AppThemeWrapper

class CoreActionsBar
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AbstractComposeView(
        context,
        attrs,
        defStyleAttr,
    ) {
        // Created once per view, so every caller shares and mutates this same `CoreActionStates`
        // object.
        private val coreActionStatesState = mutableStateOf(CoreActionStates())
        private val centerAllActionsState = mutableStateOf(false)
        private val backgroundAlwaysDarkState = mutableStateOf(false)

        val coreActionStates: CoreActionStates get() = coreActionStatesState.value

        var centerAllActions: Boolean
            get() = centerAllActionsState.value
            set(value) {
                centerAllActionsState.value = value
            }

        var backgroundAlwaysDark: Boolean
            get() = backgroundAlwaysDarkState.value
            set(value) {
                backgroundAlwaysDarkState.value = value
            }

        // This is a plain field, not Compose state. Assigning it does not by itself recompose;
        // `Content()` picks up the new value on its next recomposition.
        var onCoreActionClick: ((CoreAction, Boolean) -> Unit)? = null

        @Composable
        override fun Content() {
            AppThemeWrapper {
                CoreActions(
                    coreActionStates,
                    centerAllActions,
                    backgroundAlwaysDark,
                    onCoreActionClick,
                )
            }
        }
    }
