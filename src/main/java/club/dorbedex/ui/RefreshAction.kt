/*
 * Wraps viewModel.refresh as a no-argument callable for a refresh handler.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

internal class RefreshAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
