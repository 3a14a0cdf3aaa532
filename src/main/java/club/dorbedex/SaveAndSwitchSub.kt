package club.dorbedex

import club.dorbedex.data.VlessaSubs

/** Saves the entry and, when it was added from a code, switches to it. */
suspend fun HomeViewModel.saveAndSwitchSub(e: VlessaSubs.Entry, fromCode: Boolean) {
    repo.saveSub(e, true)
    // Saving first means the switched-to id is already stored.
    if (fromCode) repo.switchToSub(e.id)
}
