/*
 * Supplies the Material 3 colour scheme for the app's composables, picked from the system's dark
 * setting whenever it recomposes.
 */
package club.dorbedex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Blue = Color(0xFF1E88E5)
private val DeepBlue = Color(0xFF0D47A1)

/** The app's Material 3 theme: a blue scheme, light or dark as the system is. */
@Composable
fun TunnelTheme(content: @Composable () -> Unit) {
    // Dark uses Blue as primary; light uses DeepBlue as primary and Blue as secondary; other roles
    // keep the Material defaults.
    val colors = if (isSystemInDarkTheme()) darkColorScheme(primary = Blue, secondary = Color(0xFF90CAF9))
    else lightColorScheme(primary = DeepBlue, secondary = Blue)
    MaterialTheme(colorScheme = colors, content = content)
}
