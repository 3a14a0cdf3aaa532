package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

// One-shot read of the current access code.
internal suspend fun SettingsRepository.readAccessCode(): String = accessCode.first()
