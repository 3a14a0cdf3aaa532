package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

// Access code stored in the service's settings.
internal suspend fun fetchAccessCode(service: TunnelVpnService): String? =
    SettingsRepository(service.applicationContext).accessCode.first()
