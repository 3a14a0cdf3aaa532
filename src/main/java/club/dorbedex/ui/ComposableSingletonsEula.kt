/*
 * Holds the EULA screen's title, its centered top app bar and its accept-button label as
 * composable lambdas. Each is created once in an object and reused on every recomposition.
 */
package club.dorbedex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import club.dorbedex.R

@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsEula {
  internal val titleText: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.brand_title),
    )
  }

  /**
   * Reaches titleText through the object only when the bar composes, so the stored title lambda is
   * reused as the bar's title.
   */
  internal val topBar: @Composable () -> Unit = {
    CenterAlignedTopAppBar(
      title = ComposableSingletonsEula.titleText,
    )
  }

  internal val acceptButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.eula_accept),
    )
  }
}
