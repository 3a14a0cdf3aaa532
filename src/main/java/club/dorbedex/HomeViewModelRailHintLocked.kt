package club.dorbedex

import club.dorbedex.data.SettingsRepository
import club.dorbedex.vpn.AccountClient
import kotlinx.coroutines.runBlocking

/** Сохраняет rail-hint под [SettingsRepository.netRailsLock], чтобы параллельные
 *  чтение-изменение-запись `netrails` не теряли записи друг друга. */
fun HomeViewModel.applyRailHintLocked(hasHint: Boolean, res: AccountClient.Redeemed) {
    synchronized(SettingsRepository.netRailsLock) {
        // runBlocking keeps the whole suspend read-modify-write inside the lock; the caller's
        // thread blocks until done.
        runBlocking { applyRailHint(hasHint, res) }
    }
}
