package club.dorbedex.ui

import club.dorbedex.HomeViewModel

// Adds the app's package to the set when c is true, otherwise removes it.
internal class AppRoutingScreenPackageToggleThird(
    private val c: Boolean,
    private val app: HomeViewModel.AppEntry,
) : (Set<String>) -> Set<String> {
    /**
     * Repeating the same c twice gives the same set as applying it once.
     */
    override fun invoke(it: Set<String>) = if (c) it + app.pkg else it - app.pkg
}
