/*
 * A content-type function that ignores its item and always returns null.
 */
package club.dorbedex.ui

internal object AppRoutingScreenSelectedDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
