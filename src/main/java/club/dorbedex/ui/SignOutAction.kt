/*
 * Wraps viewModel.signOut as a no-argument callable for a sign-out handler.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

internal class SignOutAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.signOut()
}
