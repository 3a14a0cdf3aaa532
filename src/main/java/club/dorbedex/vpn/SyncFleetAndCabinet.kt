package club.dorbedex.vpn

import club.dorbedex.data.SettingsRepository
import kotlinx.coroutines.flow.first

// Persist the fleet version and the panel's cabinet to the local settings store.
// Only writes the cabinet when its server list differs from the cached one.
internal suspend fun syncFleetAndCabinet(repository: SettingsRepository, redeemed: AccountClient.Redeemed) {
    repository.setFleetVersion(redeemed.fleet)
    val cached = repository.cabinet.first()
    // Only servers are compared, so changes to other cabinet fields alone are not saved.
    if (cached?.servers != redeemed.info.servers) repository.setCabinet(redeemed.info)
}
