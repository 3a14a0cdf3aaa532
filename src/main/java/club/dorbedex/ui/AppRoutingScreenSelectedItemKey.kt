/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package club.dorbedex.ui

internal class AppRoutingScreenSelectedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
