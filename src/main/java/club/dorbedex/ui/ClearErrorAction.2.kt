package club.dorbedex.ui

import club.dorbedex.HomeViewModel

/**
 * Wraps clearError as a plain () -> Unit callback bound to one view model.
 */
private class ClearErrorAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
