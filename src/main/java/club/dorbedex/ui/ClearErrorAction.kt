package club.dorbedex.ui

import club.dorbedex.HomeViewModel

/** HomeScreen: limpia el error (HomeViewModel.clearError). */
class ClearErrorAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        // Holds no state; the error lives in the model this forwards to.
        viewModel.clearError()
    }
}
