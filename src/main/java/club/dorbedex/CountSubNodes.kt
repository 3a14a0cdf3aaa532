package club.dorbedex

import club.dorbedex.vpn.SubscriptionLoader

/** The number of sub-nodes [SubscriptionLoader] loads from a composed
 *  subscription string. Malformed content shouldn't crash the counter — we
 *  swallow the exception and return 0.
 */
fun countSubNodes(s: String): Int = try {
    // Any Throwable, including cancellation, yields 0, same as an empty subscription.
    SubscriptionLoader.load(s).size
} catch (_: Throwable) { 0 }
