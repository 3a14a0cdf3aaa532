package club.dorbedex.vpn

/**
 * Гистерезис перезапуска мостов :olc-изолята.
 *
 * Решает один вопрос: надо ли перезапускать изолят по итогу пробы
 * порта моста. Перезапуск выдаётся только после нескольких провалов
 * подряд на одном порту.
 *
 * Не потокобезопасен: вызывать последовательно.
 */
class OlcHealthGate(
    /** Сколько подряд провалов порта достаточно для рестарта. */
    private val failsToRestart: Int = FAILS_TO_RESTART,
) {
    private val fails = HashMap<Int, Int>()

    /**
     * Скормить итог пробы [port]: [ok] = проба прошла.
     *
     * Возвращает true ровно в тот момент, когда порт набрал
     * [failsToRestart] подряд провалов — пора рестартить. После выдачи
     * счётчик порта обнуляется: повторная выдача потребует накопить всё
     * заново.
     */
    fun onProbe(port: Int, ok: Boolean): Boolean {
        if (ok) {
            fails.remove(port)
            return false
        }
        // With the default of 2: a first failure stores 1, and a second failure in a row returns
        // true and clears the count. A success in between resets the count.
        val n = (fails[port] ?: 0) + 1
        // A limit of 1 or less restarts on the first failure.
        if (n >= failsToRestart) {
            fails.remove(port)
            return true
        }
        fails[port] = n
        return false
    }

    /** Снять порт с учёта. */
    fun forget(port: Int) {
        fails.remove(port)
    }

    companion object {
        /** По умолчанию рестарт после двух провалов подряд. */
        const val FAILS_TO_RESTART: Int = 2
    }
}
