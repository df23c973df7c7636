/*
 * Supplies an AppTheme to Compose content through a composition local, which content inside
 * AppThemeWrapper reads with LocalAppTheme.current.
 */
package theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import flipboard.core.R
import util.ContextColors

/** The colours and text style the app's Compose views are drawn with. */
class AppTheme(val textPrimary: Color, val accent: Color, val textStyle: TextStyle)

/**
 * Static local: reading it outside the wrapper throws IllegalStateException, and a new value
 * recomposes the whole subtree instead of only the reads.
 */
val LocalAppTheme = staticCompositionLocalOf<AppTheme> { error("not inside AppThemeWrapper") }

/** Gives the content the app's theme, taken from the Android theme of the view's context. */
@Composable
fun AppThemeWrapper(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Built anew on each recomposition, so the colours follow the current context's theme and
    // resources.
    val theme = AppTheme(
        Color(ContextColors.getAttrColor(context, R.attr.textPrimary)),
        Color(ContextColors.getColor(context, R.color.brand_red)),
        TextStyle(fontSize = 14.sp),
    )
    CompositionLocalProvider(LocalAppTheme provides theme, content = content)
}
