/*
 * Holds the open-button label as one RowScope composable lambda, stored once and handed unchanged
 * to a button's content slot on each recomposition.
 */
package club.dorbedex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import club.dorbedex.R

internal object ComposableSingletonsProvidersCard {
  internal val openButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.providers_open),
    )
  }
}
