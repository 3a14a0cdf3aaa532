package club.dorbedex.ui

import club.dorbedex.HomeViewModel

/** HomeScreen: alterna el envío del HWID. */
class HwidToggleHandler(
    private val viewModel: HomeViewModel,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // v is the new switch state, handed straight to the model.
        viewModel.setSendHwid(v)
    }
}
