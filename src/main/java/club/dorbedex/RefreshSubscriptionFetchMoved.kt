package club.dorbedex

import club.dorbedex.data.VlessaSubs

/**
 * Fetches from the moved source, keeping the id of the entry [fresh].
 */
internal suspend fun refreshSubscriptionFetchMoved(model: HomeViewModel, moved: String, fresh: VlessaSubs.Entry): Pair<VlessaSubs.Entry, String> {
    return model.fetchEntry(moved, fresh)
}
