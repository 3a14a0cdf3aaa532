package club.dorbedex

import club.dorbedex.data.VlessaSubs

import kotlin.jvm.internal.Ref

/**
 * Fetches from the moved source, using whatever entry fresh holds right now.
 */
internal suspend fun refreshSubscriptionFetchMoved(model: HomeViewModel, moved: String, fresh: Ref.ObjectRef<VlessaSubs.Entry>): Pair<VlessaSubs.Entry, String> {
    val s = moved
    val element = fresh.element
    return model.fetchEntry(s, element)
}
