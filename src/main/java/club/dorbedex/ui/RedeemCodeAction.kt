/*
 * Wraps code redemption as a String callback that passes each code straight to the view model.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

/** HomeScreen: redime el código (HomeViewModel.redeem). */
class RedeemCodeAction(
    private val viewModel: HomeViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.redeem(code)
    }
}
