package club.dorbedex

/** Orders installed apps by label, case-insensitively. */
object AppEntryLabelComparator : Comparator<HomeViewModel.AppEntry> {
    /**
     * lowercase() ignores device locale, so the order is the same everywhere.
     */
    override fun compare(a: HomeViewModel.AppEntry, b: HomeViewModel.AppEntry): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
