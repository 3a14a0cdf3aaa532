/*
 * Wraps viewModel.clearError as a no-argument callable, just as ClearErrorAction2 does.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

private class ClearErrorAction3(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
