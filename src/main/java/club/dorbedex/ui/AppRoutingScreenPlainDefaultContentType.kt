package club.dorbedex.ui

/**
 * Ignores its argument and always yields null for every item.
 */
internal object AppRoutingScreenDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
