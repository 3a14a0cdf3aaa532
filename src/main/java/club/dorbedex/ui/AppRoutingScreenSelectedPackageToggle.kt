package club.dorbedex.ui

import club.dorbedex.HomeViewModel

// Adds the app's package to the set when checked is true, otherwise removes it.
internal class AppRoutingScreenSelectedPackageToggle(
    private val checked: Boolean,
    private val app: HomeViewModel.AppEntry,
) : (Set<String>) -> Set<String> {
    /**
     * Repeating the same checked value twice gives the same set as applying it once.
     */
    override fun invoke(packages: Set<String>) = if (checked) packages + app.pkg else packages - app.pkg
}
