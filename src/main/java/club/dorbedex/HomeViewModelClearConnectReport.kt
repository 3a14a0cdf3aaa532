package club.dorbedex

import club.dorbedex.vpn.ConnectReporter

/** Стирает сохранённый отчёт о подключении; ошибка возвращается в [Result]. */
fun HomeViewModel.clearConnectReport(): Result<Unit> = runCatching {
    // runCatching turns any exception here into a failure Result instead of throwing.
    ConnectReporter.clear(getApplication())
}
