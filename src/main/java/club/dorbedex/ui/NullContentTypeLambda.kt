/*
 * Content-type function that ignores its item and always returns null.
 */
package club.dorbedex.ui

object NullContentTypeLambda : (Any) -> Any? {
	override operator fun invoke(item: Any): Nothing? = null
}
