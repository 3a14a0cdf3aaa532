package club.dorbedex.data

import kotlinx.coroutines.flow.first

/** Current stored config body. */
internal suspend fun SettingsRepository.firstConfigBody(): String =
    configBody.first()
