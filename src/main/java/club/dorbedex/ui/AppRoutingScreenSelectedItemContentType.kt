/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package club.dorbedex.ui

internal class AppRoutingScreenSelectedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
