/*
 * Holds the site and support button labels as RowScope composable lambdas, stored once in an
 * object. Each looks up its string while composing, so the text follows the current locale.
 */
package club.dorbedex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import club.dorbedex.R

internal object ComposableSingletonsProviderNotices {
  internal val siteButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.sub_site),
    )
  }

  internal val supportButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = stringResource(R.string.sub_support),
    )
  }
}
