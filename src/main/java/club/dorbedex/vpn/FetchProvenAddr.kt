package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

// Current stored rail map JSON.
internal suspend fun fetchProvenAddr(repo: SettingsRepository): String = repo.netRails.first()
