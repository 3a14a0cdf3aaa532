package club.dorbedex.vpn

import club.dorbedex.data.CabinetInfo
import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

/** Suspending read of the bound cabinet. */
suspend fun loadCabinet(settings: SettingsRepository): CabinetInfo? =
    settings.cabinet.first()
