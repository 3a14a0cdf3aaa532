package club.dorbedex

import android.app.Application

import club.dorbedex.vpn.ConnectReporter

internal suspend fun signOutClear(model: HomeViewModel) {
    // сначала очищаем ConnectReporter, потом сбрасываем доступ в репозитории
    ConnectReporter.clear(model.getApplication<Application>())
    // Not reached if ConnectReporter.clear throws, so access stays set.
    model.repo.clearAccess()
}
