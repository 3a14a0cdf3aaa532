package club.dorbedex.ui

import club.dorbedex.HomeViewModel

/** HomeScreen: setter del borrador del código (HomeViewModel.setCodeDraft). */
class CodeDraftSetter(
    private val viewModel: HomeViewModel,
) : (String) -> Unit {
    override fun invoke(code: String) {
        // Runs on every edit; the draft text lives in the model.
        viewModel.setCodeDraft(code)
    }
}
