package club.dorbedex.ui

import club.dorbedex.HomeViewModel

// Adds the app's package to the set when c is true, otherwise removes it.
internal class AppRoutingScreenPackageToggleFirst(
    private val c: Boolean,
    private val app: HomeViewModel.AppEntry,
) : (Set<String>) -> Set<String> {
    /**
     * Adding a package already present, or removing an absent one, leaves the set unchanged.
     */
    override fun invoke(it: Set<String>) = if (c) it + app.pkg else it - app.pkg
}
