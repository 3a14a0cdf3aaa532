/*
 * Fetches the entry from its own source using the view model.
 */
package club.dorbedex

import club.dorbedex.data.VlessaSubs

internal suspend fun refreshSubscriptionFetch(model: HomeViewModel, entry: VlessaSubs.Entry): Pair<VlessaSubs.Entry, String> {
    return model.fetchEntry(entry.source, entry)
}
