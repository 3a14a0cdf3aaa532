/*
 * Holds the server list screen's title, back-arrow icon and ping-button label as composable
 * lambdas. Each is created once in an object and reused on every recomposition, and each resolves
 * its text through stringResource.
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

internal object ComposableSingletonsServerListScreen {
  internal val titleText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.srv_title),
    )
  }

  /**
   * Takes its content description from R.string.diag_back, the resource the diagnostics screen's
   * back icon also uses, so editing that string changes both icons.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.diag_back),
    )
  }

  internal val pingButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.srv_ping),
    )
  }
}
