/*
 * Turns a loaded subscription into server items, returning an empty list if anything throws.
 */
package club.dorbedex

import club.dorbedex.vpn.ServerPing
import club.dorbedex.vpn.SubscriptionLoader

internal suspend fun loadServers(composed: String): List<ServerPing.Item> {
    return runCatching { ServerPing.items(SubscriptionLoader.load(composed)) }
        .getOrElse {
            emptyList()
        }
}
