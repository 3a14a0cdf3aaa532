package club.dorbedex

import club.dorbedex.vpn.AccountClient

// Latest version info for the given account code, or null if the request fails.
suspend fun latestVersionOrNull(code: String): AccountClient.VersionInfo? = runCatching { AccountClient.latestVersion(code) }.getOrNull()
