/*
 * Holds the diagnostics screen's fixed UI pieces (a title, a back-arrow icon and a copy-button
 * label) as composable lambdas. Each is stored once in an object, so every recomposition passes
 * the same instance, and each looks up its text with stringResource while composing.
 */
package club.dorbedex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import club.dorbedex.R

internal object ComposableSingletonsDiagnosticsScreen {
  internal val titleText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.diag_title),
    )
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.diag_back),
    )
  }

  /**
   * The RowScope receiver matches a Material 3 button's content slot, so this label can be passed
   * there directly.
   */
  internal val copyButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.diag_copy),
    )
  }
}
