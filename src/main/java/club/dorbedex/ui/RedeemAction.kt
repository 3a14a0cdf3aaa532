/*
 * Forwards each code string it receives to viewModel.redeem, acting as a one-argument callable.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

private class RedeemAction(private val viewModel: HomeViewModel) : (String) -> Unit {
    override fun invoke(code: String) = viewModel.redeem(code)
}
