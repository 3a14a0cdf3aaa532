package club.dorbedex.ui

/**
 * Ignores its argument and always yields null for every item.
 */
internal object AppRoutingScreenDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
