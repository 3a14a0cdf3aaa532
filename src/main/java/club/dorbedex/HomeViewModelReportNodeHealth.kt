package club.dorbedex

import club.dorbedex.vpn.AccountClient
import club.dorbedex.vpn.NodeProbe

/**
 * Проверяет ноды из уже полученного `res.info` и отправляет их health на сервер,
 * если есть хоть один результат.
 */
fun HomeViewModel.reportNodeHealth(code: String, res: AccountClient.Redeemed) {
    val health = NodeProbe.probe(res.info.servers)
    // Nothing is sent when no node produced a health result.
    if (health.isNotEmpty()) AccountClient.reportHealth(code, health)
}
