package club.dorbedex.ui

import club.dorbedex.HomeViewModel

// Adds the app's package to the set when checked is true, otherwise removes it.
internal class AppRoutingScreenAllModePackageToggle(
    private val checked: Boolean,
    private val app: HomeViewModel.AppEntry,
) : (Set<String>) -> Set<String> {
    /**
     * Adding a package already present, or removing an absent one, leaves the set unchanged.
     */
    override fun invoke(packages: Set<String>) = if (checked) packages + app.pkg else packages - app.pkg
}
