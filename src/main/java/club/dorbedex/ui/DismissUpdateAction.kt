/*
 * Wraps viewModel.dismissUpdate as a no-argument callable for a dismiss handler.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

internal class DismissUpdateAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissUpdate()
}
