package club.dorbedex

import kotlinx.coroutines.flow.first

// Offers the clipboard text for import unless it was already offered or is already a saved sub.
// The offer is remembered by the hex hash of the text.
suspend fun HomeViewModel.checkClipboard(t: String) {
    val h = Integer.toHexString(t.hashCode())
    // Only the last offered hash is kept; different texts with equal hashCode also skip.
    if (repo.clipOffered.first() == h) return         // already offered
    if (repo.subs.first().any { it.source == t }) return   // already added → not a suggestion
    repo.setClipOffered(h)
    _clipOffer.value = t
}
