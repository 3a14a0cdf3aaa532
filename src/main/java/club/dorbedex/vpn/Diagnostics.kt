/*
 * Runs a staged connection self-test on the IO dispatcher and returns every recorded step with a
 * verdict and optional advice, passing each step to a callback as soon as it is added. `run`
 * drives the order: check the underlying network, query the account server through AccountClient,
 * then, only while the tunnel is up, compare the public address seen with and without binding to
 * TunnelController.underlyingNetwork before timing a download. Early returns end the sequence at
 * offline, tunnel-down, no-data or bypass results, so the later probes are skipped. `asText` turns
 * a finished Report into plain text.
 */
package club.dorbedex.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import club.dorbedex.R
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connection self-test. Runs a short list of checks and reports them with a
 * plain verdict:
 *
 *  1. Is the phone online at all?
 *  2. Is the account server reachable?
 *  3. Is the tunnel actually carrying traffic? Compare the address Cloudflare
 *     sees through the tunnel against the one it sees through the underlying
 *     network — if they're identical, traffic is going around the VPN.
 *  4. Quick download probe — separates "routed fine" from "routed but slow".
 */
object Diagnostics {

    enum class Status { OK, WARN, FAIL }

    /**
     * Title and detail are already localized strings or raw values such as an address or a speed.
     */
    data class Step(val title: String, val status: Status, val detail: String)

    /**
     * In run, advice is null only in the all-OK outcome; every other exit supplies a string.
     */
    data class Report(val steps: List<Step>, val verdict: String, val advice: String?)

    /**
     * The trace endpoint answers with key=value lines, and traceIp keeps only the value of the ip=
     * line.
     */
    private const val TRACE_URL = "https://1.1.1.1/cdn-cgi/trace"
    /**
     * The payload size comes from the bytes query; measureBytesPerSec reads until end of stream or
     * the deadline, whichever comes first.
     */
    private const val SPEED_URL = "https://speed.cloudflare.com/__down?bytes=524288"
    /**
     * The deadline is checked before each read, so one blocked read can push the total time past
     * it by up to the read timeout.
     */
    private const val SPEED_DEADLINE_MS = 8_000L
    /**
     * For example, 80 KB/s is 81,920 bytes per second, below 102,400, so the speed step becomes
     * WARN.
     */
    private const val SLOW_BYTES_PER_SEC = 100 * 1024 // < 100 KB/s ≈ 0.8 Mbit/s

    /**
     * onStep is called on the IO dispatcher thread, so a caller that touches UI from it must
     * switch threads itself.
     */
    suspend fun run(
        context: Context,
        tunnelUp: Boolean,
        location: String?,
        onStep: (Step) -> Unit
    ): Report = withContext(Dispatchers.IO) {
        val steps = mutableListOf<Step>()
        // Keeps the returned list and the callback in the same order, one call per step.
        fun add(step: Step) {
            steps.add(step)
            onStep(step)
        }

        add(networkStep(context))
        // With no usable network every later probe would fail, so the report stops after this
        // single step.
        if (steps.last().status == Status.FAIL) {
            return@withContext Report(
                steps,
                context.getString(R.string.diag_offline_title),
                context.getString(R.string.diag_offline_hint)
            )
        }

        // Any exception and a null latestVersion both count as unreachable.
        val apiReachable = runCatching { AccountClient.latestVersion() != null }.getOrDefault(false)
        add(
            if (apiReachable) {
                Step(
                    context.getString(R.string.diag_server_ok),
                    Status.OK,
                    context.getString(R.string.diag_server_ok_sub)
                )
            } else {
                Step(
                    context.getString(R.string.diag_server_fail),
                    Status.FAIL,
                    context.getString(R.string.diag_server_fail_sub)
                )
            }
        )

        // With the tunnel down the report always holds exactly three steps: network, server and
        // this WARN.
        if (!tunnelUp) {
            // Without the tunnel the verdict depends only on whether the server answered.
            add(
                Step(
                    context.getString(R.string.diag_vpn_off),
                    Status.WARN,
                    context.getString(R.string.diag_vpn_off_sub)
                )
            )
            val title: String
            val advice: String?
            if (apiReachable) {
                title = context.getString(R.string.diag_vpn_off_ok_net)
                advice = context.getString(R.string.diag_vpn_off_advice)
            } else {
                title = context.getString(R.string.diag_vpn_off_server_down)
                advice = context.getString(R.string.diag_isp_blocks)
            }
            return@withContext Report(steps, title, advice)
        }

        // Tunnel is up.
        add(
            Step(
                context.getString(R.string.diag_vpn_on),
                Status.OK,
                location ?: context.getString(R.string.diag_server_auto)
            )
        )

        // The two probes run one after another, and each can wait up to seven seconds to connect
        // and seven more to read.
        val viaTunnel = traceIp(bindToUnderlying = false)
        // Null when no underlying network is known or the bound request failed; the bypass test
        // then cannot fire and the tunnel counts as carrying traffic.
        val viaCarrier = traceIp(bindToUnderlying = true)
        when {
            // The unbound request failed outright, so nothing is known to pass through the tunnel.
            viaTunnel == null -> {
                add(
                    Step(
                        context.getString(R.string.diag_no_data_via_server),
                        Status.FAIL,
                        context.getString(R.string.diag_probe_failed)
                    )
                )
                return@withContext Report(
                    steps,
                    context.getString(R.string.diag_vpn_on_no_data),
                    context.getString(R.string.diag_isp_restriction)
                )
            }
            // Equal addresses mean the unbound request left by the same public address as the
            // carrier, so it did not go through the tunnel.
            viaCarrier != null && viaTunnel == viaCarrier -> {
                add(
                    Step(
                        context.getString(R.string.diag_traffic_bypasses),
                        Status.FAIL,
                        context.getString(R.string.diag_traffic_bypasses_sub)
                    )
                )
                return@withContext Report(
                    steps,
                    context.getString(R.string.diag_traffic_bypasses_title),
                    context.getString(R.string.diag_check_app_list)
                )
            }
            else -> add(
                Step(
                    context.getString(R.string.diag_traffic_via_server),
                    Status.OK,
                    context.getString(R.string.diag_external_address, viaTunnel)
                )
            )
        }

        // Zero stands for any failure: an exception, a non-2xx code or a failed read.
        val bytesPerSec = measureBytesPerSec()
        val speedStep = when {
            bytesPerSec <= 0 -> Step(
                context.getString(R.string.diag_speed_unknown),
                Status.WARN,
                context.getString(R.string.diag_speed_unknown_sub)
            )
            bytesPerSec < SLOW_BYTES_PER_SEC -> Step(
                context.getString(R.string.diag_speed_low),
                Status.WARN,
                humanSpeed(context, bytesPerSec)
            )
            else -> Step(
                context.getString(R.string.diag_speed_ok),
                Status.OK,
                humanSpeed(context, bytesPerSec)
            )
        }
        add(speedStep)

        // Speed counts here too, so a slow or unmeasured download rules out the all-good verdict.
        val allGood = steps.all { it.status == Status.OK }
        // Slow but measured: a WARN with a positive rate can only come from the below-threshold
        // branch.
        val throttled = speedStep.status == Status.WARN && bytesPerSec > 0
        // Compares by identity to leave out the speed step; since the network and traffic failures
        // returned earlier, only a failed server step can make this true.
        val hardFailure = steps.any { it !== speedStep && it.status != Status.OK }

        val verdict: String
        val advice: String?
        when {
            allGood -> {
                verdict = context.getString(R.string.diag_all_good)
                advice = null
            }
            // Checked after allGood, so this branch covers a slow download with every other step
            // OK.
            throttled && !hardFailure -> {
                verdict = context.getString(R.string.diag_slow_only)
                advice = context.getString(R.string.diag_throttle_advice)
            }
            hardFailure -> {
                verdict = context.getString(R.string.diag_problem_found)
                advice = context.getString(R.string.diag_unreachable_advice)
            }
            else -> {
                verdict = context.getString(R.string.diag_speed_unmeasured)
                advice = context.getString(R.string.diag_retry_later)
            }
        }
        Report(steps, verdict, advice)
    }

    private fun networkStep(context: Context): Step {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Prefers the network held by TunnelController, falling back to the active one; a null
        // from either lookup yields a FAIL step.
        val network = TunnelController.underlyingNetwork ?: cm?.activeNetwork
            ?: return Step(
                context.getString(R.string.diag_no_internet),
                Status.FAIL,
                context.getString(R.string.diag_net_inactive)
            )
        val caps = cm?.getNetworkCapabilities(network)
            ?: return Step(
                context.getString(R.string.diag_no_internet),
                Status.FAIL,
                context.getString(R.string.diag_net_inactive)
            )
        val kind = when {
            // The first matching transport wins, so a network reporting both Wi-Fi and cellular
            // shows as Wi-Fi.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                context.getString(R.string.diag_net_cellular)
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                context.getString(R.string.diag_net_ethernet)
            else -> context.getString(R.string.diag_net_generic)
        }
        // The system sets VALIDATED only after its own check that the network reaches the
        // internet, so a connected but unvalidated network still fails.
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return if (validated) {
            Step(context.getString(R.string.diag_internet_ok), Status.OK, kind)
        } else {
            Step(
                context.getString(R.string.diag_net_no_internet),
                Status.FAIL,
                context.getString(R.string.diag_net_no_internet_sub, kind)
            )
        }
    }

    /** Fetches the caller's apparent IP. With [bindToUnderlying] the request
     *  is forced onto the real (non-VPN) network. */
    private fun traceIp(bindToUnderlying: Boolean): String? = runCatching {
        val url = URL(TRACE_URL)
        val underlying = TunnelController.underlyingNetwork
        // Opening through the Network object binds the request to that network instead of the
        // default route, which is the tunnel while it is up.
        val connection = if (bindToUnderlying && underlying != null) {
            underlying.openConnection(url)
        } else if (bindToUnderlying) {
            return@runCatching null // no underlying network to bind to
        } else {
            url.openConnection()
        } as HttpURLConnection
        connection.connectTimeout = 7000
        connection.readTimeout = 7000
        // An error status makes inputStream throw; runCatching turns that and any timeout into
        // null.
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        body.lineSequence()
            .firstOrNull { it.startsWith("ip=") }
            ?.substringAfter("ip=")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Downloads a fixed payload and measures throughput. Stops reading at
     *  the deadline. */
    private fun measureBytesPerSec(): Long = runCatching {
        val connection = URL(SPEED_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 6000
        connection.readTimeout = 4000
        // Reading responseCode performs the connect and request, so a connect timeout surfaces
        // here.
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            return@runCatching 0L
        }
        connection.inputStream.use { input ->
            val buffer = ByteArray(8192)
            val start = System.currentTimeMillis()
            var total = 0L
            while (System.currentTimeMillis() - start <= SPEED_DEADLINE_MS) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
            }
            // At least one millisecond, so a payload read within the same millisecond cannot
            // divide by zero.
            val elapsedMs = (System.currentTimeMillis() - start).coerceAtLeast(1)
            // For example, 524,288 bytes in 2,000 ms gives 262,144 bytes per second.
            total * 1000 / elapsedMs
        }
    }.getOrDefault(0L)

    /**
     * Integer division truncates: 1.9 MB/s shows as 1 MB, and anything under 1,024 bytes per
     * second shows as 0 KB.
     */
    private fun humanSpeed(context: Context, bytesPerSec: Long): String = when {
        bytesPerSec >= 1024 * 1024 ->
            context.getString(R.string.diag_speed_mb, bytesPerSec / (1024 * 1024))
        else -> context.getString(R.string.diag_speed_kb, bytesPerSec / 1024)
    }

    /** Plain-text rendering of a report. */
    fun asText(context: Context, report: Report): String {
        val sb = StringBuilder()
        sb.appendLine(context.getString(R.string.diag_report_header))
        report.steps.forEach { step ->
            val mark = when (step.status) {
                Status.OK -> "OK"
                Status.WARN -> "!"
                Status.FAIL -> "X"
            }
            // Each step becomes one line such as "[!] title — detail", followed by the verdict;
            // advice is not included.
            sb.appendLine("[$mark] ${step.title} — ${step.detail}")
        }
        sb.appendLine(report.verdict)
        return sb.toString()
    }
}
