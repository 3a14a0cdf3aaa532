/*
 * Holds fixed composable lambdas that each render one string as Text and are handed to the
 * subscription card as content slots. Each lambda is built once with the object and reused on
 * every recomposition rather than recreated by the caller.
 */
package club.dorbedex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import club.dorbedex.R

/** Shared text slots for the buttons and fields of the subscription card. */
internal object ComposableSingletonsSubscriptionCard {
  /**
   * The RowScope receiver matches the content parameter of Material3 buttons, so this lambda can
   * be passed straight to one.
   */
  internal val addMoreButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sub_add_more))
  }

  internal val removeTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.sub_remove_title))
  }

  internal val removeButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sub_remove))
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sub_cancel))
  }

  internal val refreshButtonText: @Composable () -> Unit = {
    Text(stringResource(R.string.sub_refresh))
  }

  /**
   * Shows the same resource as removeButtonText but has no receiver, so it fits slots that take a
   * plain composable.
   */
  internal val removeText: @Composable () -> Unit = {
    Text(stringResource(R.string.sub_remove))
  }

  internal val siteButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sub_site))
  }

  internal val supportButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sub_support))
  }

  internal val fieldText: @Composable () -> Unit = {
    Text(stringResource(R.string.sub_field))
  }

  /**
   * A literal rather than a resource, so this hint reads the same in every locale.
   */
  internal val urlText: @Composable () -> Unit = {
    Text("https://…")
  }

  internal val pasteButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sub_paste))
  }

  internal val scanQrButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.sub_scan_qr))
  }
}
