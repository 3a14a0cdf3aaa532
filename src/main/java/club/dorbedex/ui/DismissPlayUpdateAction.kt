package club.dorbedex.ui

import club.dorbedex.HomeViewModel

/** HomeScreen: descarta la actualización de Play (HomeViewModel.dismissPlayUpdate). */
class DismissPlayUpdateAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        // Only forwards; the model keeps whether the update stays dismissed.
        viewModel.dismissPlayUpdate()
    }
}
