/*
 * Wraps viewModel.signOut as a no-argument callable, just as SignOutAction does.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

private class SignOutAction2(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.signOut()
}
