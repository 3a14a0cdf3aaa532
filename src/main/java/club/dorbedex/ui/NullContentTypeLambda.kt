package club.dorbedex.ui

/**
 * Returns null for every item; the Nothing? return type narrows the Any? one.
 */
object NullKeyLambda : (Any) -> Any? {
	override operator fun invoke(it: Any): Nothing? = null
}
