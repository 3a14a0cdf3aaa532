package club.dorbedex.vpn

import club.dorbedex.BuildConfig
import club.dorbedex.R
import club.dorbedex.data.AppNotice
import club.dorbedex.data.CabinetInfo
import club.dorbedex.data.ServerOption
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client of the account server. Every call tries [TunnelConfig.apiHosts] in order and falls
 * over to the next host when one doesn't answer (no connection, a timeout or a 5xx); any other
 * answer is final.
 */
object AccountClient {

    /** The server's lead-tunnel choice: its white filter, whether white nodes lead, and the hold flag. */
    data class Lead(val white: Set<String>, val wb: Boolean, val hold: Boolean)

    /** What a redeemed code gives: the config body, the cabinet and the tunnel hints. */
    data class Redeemed(
        val config: String,
        val info: CabinetInfo,
        val arbPin: Boolean,
        val tolerance: Int,
        val lead: Lead?,
        val white: Set<String>,
        val fleet: String,
        val railHint: String?,
        val nodeHint: String?,
    )

    /** Why a redeem failed; [text] is the `err_*` string that names it. */
    enum class Failure(val text: Int) {
        NotFound(R.string.err_code_not_found),
        Blocked(R.string.err_code_blocked),
        DeviceLimit(R.string.err_device_limit),
        Unknown(R.string.err_code_unknown),
        NoNetwork(R.string.err_no_network),
        ServerDown(R.string.err_server_down),
    }

    sealed class RedeemResult {
        data class Ok(val redeemed: Redeemed) : RedeemResult()
        data class Failed(val failure: Failure) : RedeemResult()
    }

    /** The newest app version the server offers, with the page to get it from. */
    data class VersionInfo(val code: Int, val name: String, val url: String)

    private class Answer(val status: Int, val body: String)

    /** Redeems [code]; [operator] is the cellular operator's name, sent when known. */
    fun redeemDetailed(code: String, operator: String?): RedeemResult {
        val req = JSONObject().put("code", code).put("app", BuildConfig.VERSION_CODE)
        operator?.let { req.put("operator", it) }
        val answer = try {
            call("/api/redeem", req.toString())
        } catch (e: UnknownHostException) {
            return RedeemResult.Failed(Failure.NoNetwork)
        } catch (e: IOException) {
            return RedeemResult.Failed(Failure.ServerDown)
        }
        return when (answer.status) {
            200 -> runCatching { RedeemResult.Ok(parseRedeemed(JSONObject(answer.body))) }
                .getOrDefault(RedeemResult.Failed(Failure.Unknown))
            404 -> RedeemResult.Failed(Failure.NotFound)
            403 -> RedeemResult.Failed(Failure.Blocked)
            409 -> RedeemResult.Failed(Failure.DeviceLimit)
            else -> RedeemResult.Failed(Failure.Unknown)
        }
    }

    /** The latest version, asked for [code] when one is held; null when the server has none. */
    fun latestVersion(code: String = ""): VersionInfo? {
        val answer = call("/api/version?code=" + URLEncoder.encode(code, "UTF-8"), null)
        if (answer.status != 200) return null
        val j = JSONObject(answer.body)
        return VersionInfo(j.getInt("code"), j.optString("name"), j.getString("url"))
    }

    /** Sends the reachability of the cabinet's nodes, keyed by server id. */
    fun reportHealth(code: String, health: Map<String, Boolean>) {
        runCatching { call("/api/health", JSONObject().put("code", code).put("nodes", JSONObject(health)).toString()) }
    }

    internal fun parseRedeemed(j: JSONObject): Redeemed {
        val c = j.getJSONObject("cabinet")
        val servers = c.optJSONArray("servers") ?: JSONArray()
        val info = CabinetInfo(
            plan = c.optString("plan").ifBlank { null },
            usedBytes = c.optLong("used"), totalBytes = c.optLong("total"), expireEpoch = c.optLong("expire"),
            ref = c.optString("ref"), refCount = c.optInt("refCount"), refDays = c.optInt("refDays"),
            uid = c.optString("uid"),
            servers = (0 until servers.length()).map { i ->
                servers.getJSONObject(i).let {
                    ServerOption(it.optString("id"), it.optString("label"), it.optString("ip"),
                        it.optString("country"), it.optInt("port"))
                }
            },
            shaped = c.optBoolean("shaped"), shapedMonth = c.optString("shapedMonth"),
            shapeGb = c.optInt("shapeGb"), topupGb = c.optInt("topupGb"), topupPrice = c.optString("topupPrice"),
            provider = c.optJSONObject("provider")?.let { SubscriptionMeta.fromJsonHeaders(it) },
            notice = AppNotice.from(c.optJSONObject("notice")),
        )
        val lead = j.optJSONObject("lead")?.let {
            Lead(strings(it.optJSONArray("white")), it.optBoolean("wb"), it.optBoolean("hold"))
        }
        return Redeemed(
            config = j.getString("config"), info = info,
            arbPin = j.optBoolean("arbPin"), tolerance = j.optInt("tolerance"),
            lead = lead, white = strings(j.optJSONArray("white")), fleet = j.optString("fleet"),
            railHint = j.optString("railHint").ifBlank { null }, nodeHint = j.optString("nodeHint").ifBlank { null },
        )
    }

    private fun strings(a: JSONArray?): Set<String> =
        if (a == null) emptySet() else (0 until a.length()).map { a.getString(it) }.toSet()

    /** POSTs [body] as JSON (GET when null) to the first host that answers. */
    private fun call(path: String, body: String?): Answer {
        var last: IOException = IOException("no hosts")
        for (host in TunnelConfig.apiHosts) {
            try {
                val answer = request(URL(host + path), body)
                if (answer.status < 500) return answer
                last = IOException("HTTP ${answer.status} from $host")
            } catch (e: IOException) {
                last = e
            }
        }
        throw last
    }

    private fun request(url: URL, body: String?): Answer {
        val c = url.openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 8000; c.readTimeout = 10000
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = c.responseCode
            val stream = if (status < 400) c.inputStream else c.errorStream
            return Answer(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
        } finally {
            c.disconnect()
        }
    }
}
