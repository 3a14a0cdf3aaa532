/*
 * Forwards each edited code string to viewModel.setCodeDraft as a one-argument callable.
 */
package club.dorbedex.ui

import club.dorbedex.HomeViewModel

private class SetCodeDraftAction(private val viewModel: HomeViewModel) : (String) -> Unit {
    override fun invoke(code: String) = viewModel.setCodeDraft(code)
}
