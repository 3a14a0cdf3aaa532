package club.dorbedex.ui

import club.dorbedex.HomeViewModel

// Adds the app's package to the set when c is true, otherwise removes it.
internal class AppRoutingScreenPackageToggleSecond(
    private val c: Boolean,
    private val app: HomeViewModel.AppEntry,
) : (Set<String>) -> Set<String> {
    /**
     * If the package is already present when adding, or absent when removing, the set stays equal.
     */
    override fun invoke(it: Set<String>) = if (c) it + app.pkg else it - app.pkg
}
