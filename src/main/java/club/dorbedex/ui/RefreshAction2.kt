/*
 * Wraps viewModel.refresh as a no-argument callable, just as RefreshAction does.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

private class RefreshAction2(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
