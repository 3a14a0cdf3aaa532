package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

/** Suspending read of the stored rails map as JSON text. */
suspend fun currentNetRails(repo: SettingsRepository): String = repo.netRails.first()
