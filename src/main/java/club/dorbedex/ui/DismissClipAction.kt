package club.dorbedex.ui

import club.dorbedex.HomeViewModel

/** HomeScreen: descarta el clip sugerido (HomeViewModel.dismissClip). */
class DismissClipAction(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        // Only forwards; the model decides what the dismissal hides.
        viewModel.dismissClip()
    }
}
