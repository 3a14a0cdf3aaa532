package club.dorbedex.ui

import club.dorbedex.HomeViewModel

// Adds the app's package to the set when checked is true, otherwise removes it.
internal class AppRoutingScreenPlainPackageToggle(
    private val checked: Boolean,
    private val app: HomeViewModel.AppEntry,
) : (Set<String>) -> Set<String> {
    /**
     * If the package is already present when adding, or absent when removing, the set stays equal.
     */
    override fun invoke(packages: Set<String>) = if (checked) packages + app.pkg else packages - app.pkg
}
