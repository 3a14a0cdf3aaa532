/*
 * Renders one routing-list row: it looks up the app by index, picks a route label, and passes
 * AppRow a cached action built over the mode and selection states.
 */
package club.dorbedex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import club.dorbedex.HomeViewModel
import club.dorbedex.R

/**
 * Row content for one app in the per-app routing list.
 */
class AppRoutingItemContent(
	private val items: List<HomeViewModel.AppEntry>,
	private val forVpn: Boolean,
	private val mode: MutableState<String>,
	private val includeSel: MutableState<Set<String>>,
	private val excludeSel: MutableState<Set<String>>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// Throws if index falls outside the items list.
		val entry = items[index]
		val alwaysDirect = alwaysDirect(entry.pkg, mode.value)
		// Always-direct overrides forVpn when choosing the label.
		val tag = when {
			alwaysDirect -> stringResource(R.string.route_already_direct)
			forVpn -> stringResource(R.string.route_via_vpn)
			else -> stringResource(R.string.route_direct)
		}
		AppRow(
			entry,
			false,
			tag,
			forVpn,
			with(scope) { Modifier.animateItem() },
			alwaysDirect,
			remember(mode, includeSel, excludeSel, entry) {
				appRowAction(entry, mode, includeSel, excludeSel)
			},
		)
	}
}
