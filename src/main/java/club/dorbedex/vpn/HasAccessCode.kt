package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

// Does the settings store hold a non-blank access code?
internal suspend fun SettingsRepository.hasAccessCode(): Boolean = accessCode.first().isNotBlank()
