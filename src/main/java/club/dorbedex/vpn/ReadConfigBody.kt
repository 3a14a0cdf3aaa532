package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

// One-shot read of the stored config body.
internal suspend fun SettingsRepository.readConfigBody(): String = configBody.first()
