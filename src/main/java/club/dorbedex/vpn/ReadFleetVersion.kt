package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

// One-shot read of the stored fleet version.
internal suspend fun SettingsRepository.readFleetVersion(): String = fleetVersion.first()
