package club.dorbedex.data

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import club.dorbedex.vpn.AccountClient
import club.dorbedex.vpn.ConfigBuilder
import club.dorbedex.vpn.SubscriptionMeta

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate yields one DataStore per process for the "settings" file. Every repository instance
 * shares it.
 */
val Context.dataStore by preferencesDataStore(name = "settings")

class SettingsRepository(private val context: Context) {

    /** Locks shared by every instance: one serializes the network-rails teardown,
     *  the other the widget `has_code` mirror writes. */
    companion object {
        val netRailsLock = Any()
        private val mirrorLock = Any()
    }

    private val codeKey = stringPreferencesKey("access_code")
    internal val parkedCodeKey = stringPreferencesKey("vlessa_parked_code")
    internal val configKey = stringPreferencesKey("subscription_url")
    internal val subsKey = stringPreferencesKey("vlessa_subs")
    internal val subActiveKey = stringPreferencesKey("vlessa_sub_active")
    internal val subSourceKey = stringPreferencesKey("sub_source")
    internal val cabinetKey = stringPreferencesKey("cabinet_info")
    internal val fleetKey = stringPreferencesKey("fleet_version")
    private val eulaKey = booleanPreferencesKey("eula_accepted")
    /** App routing mode. Absent -> "off". */
    internal val routingModeKey = stringPreferencesKey("routing_mode")
    /** Packages selected for the routing mode. */
    internal val routingPkgsKey = stringSetPreferencesKey("routing_pkgs")
    /** Whether the one-time routing onboarding prompt has been shown. */
    internal val routingOnboardedKey = booleanPreferencesKey("routing_onboarded")
    /** "Pin fallback route" toggle; cleared on sign-out. */
    internal val arbPinKey = booleanPreferencesKey("arb_pin")
    /** Balance-check tolerance in ms, clamped to 0..2000 on write. */
    private val urltestToleranceKey = intPreferencesKey("urltest_tolerance")
    /** Fingerprint set of the user's own servers. */
    internal val whiteAddrsKey = stringSetPreferencesKey("white_addrs")
    /** Server-chosen lead-tunnel mode. */
    internal val leadModeKey = stringPreferencesKey("lead_mode")
    /** Server-chosen lead white filter (server fingerprints). */
    internal val leadWhiteKey = stringSetPreferencesKey("lead_white")
    /** Server-reported lead hold flag. */
    internal val leadHoldKey = booleanPreferencesKey("lead_hold")
    /** The update code the user snoozed. */
    private val updateSnoozedKey = intPreferencesKey("update_snoozed_code")
    /** When "Later" was pressed, epoch ms. */
    internal val updateSnoozedAtKey = longPreferencesKey("update_snoozed_at")
    /** Chosen exit country slug. Absent -> "auto". */
    internal val selectedCountryKey = stringPreferencesKey("selected_country")
    /** Instance pick tag; cleared whenever the active sub changes. */
    internal val vlessaPickKey = stringPreferencesKey("vlessa_pick")
    /** The id of the last notice this user dismissed. */
    private val noticeDismissedKey = stringPreferencesKey("notice_dismissed")
    /** A vless already offered from the clipboard, so it is not offered again. */
    private val clipOfferedKey = stringPreferencesKey("vlessa_clip_offered")
    /** Remembered tunnel choice; null while unset. */
    internal val autoConnectKey = booleanPreferencesKey("vlessa_autoconnect")
    /** Device HWID: a hyphen-free UUID generated once on first use. */
    private val hwidKey = stringPreferencesKey("vlessa_hwid")
    /** Whether to send the HWID to the server. */
    internal val sendHwidKey = booleanPreferencesKey("vlessa_send_hwid")
    /** Share the connection with other LAN devices. */
    internal val lanKey = booleanPreferencesKey("vlessa_lan")
    /** LAN proxy password; generated randomly when first missing. */
    internal val lanPassKey = stringPreferencesKey("vlessa_lan_pass")
    /** DNS server pin (domain or IP). */
    internal val dnsKey = stringPreferencesKey("vlessa_dns")
    /** User exclude list. */
    internal val excludeKey = stringPreferencesKey("vlessa_exclude")
    /** Server-chosen location profile. */
    internal val locationProfileKey = stringPreferencesKey("location_profile")
    /** The last-known network-rails map, as JSON. */
    internal val netRailsKey = stringPreferencesKey("net_rails")

    /** App-routing mode + its package set. */
    val appRouting: Flow<AppRouting> = context.dataStore.data.map {
        // An absent mode reads as "off" and an absent package set as empty.
        AppRouting(it[routingModeKey] ?: "off", it[routingPkgsKey] ?: emptySet())
    }

    // Mode and packages change in one edit, so readers never see one without the other.
    suspend fun setAppRouting(mode: String, packages: Set<String>) {
        context.dataStore.edit { prefs ->
            prefs[routingModeKey] = mode
            prefs[routingPkgsKey] = packages
        }
    }

    /** Chosen country slug, or "auto". */
    val selectedCountry: Flow<String> = context.dataStore.data.map { it[selectedCountryKey] ?: "auto" }

    /** Stable device-wide HWID, generated once and stored. */
    suspend fun hwid(): String {
        // This is the fast path when an id is already stored.
        context.dataStore.data.first()[hwidKey]?.let { return it }
        // A UUID string is 36 characters. Dropping its 4 hyphens leaves 32 hex characters.
        val fresh = UUID.randomUUID().toString().replace("-", "")
        // The id is written only if none is stored yet. Re-reading after the edit returns
        // whichever value won if two callers raced.
        context.dataStore.edit { settings -> if (settings[hwidKey].isNullOrBlank()) settings[hwidKey] = fresh }
        return context.dataStore.data.first()[hwidKey] ?: fresh
    }

    /** Whether to send the HWID to the server (default on). */
    val sendHwid: Flow<Boolean> = context.dataStore.data.map { it[sendHwidKey] ?: true }

    suspend fun setSendHwid(on: Boolean) {
        context.dataStore.edit { it[sendHwidKey] = on }
    }

    val vlessaOptions: Flow<ConfigBuilder.VlessaOptions> = VlessaOptionsFlow(context.dataStore.data, this)

    /** Sets LAN sharing; mints a random 8-character password when none is stored. */
    suspend fun setLan(on: Boolean) {
        context.dataStore.edit { settings ->
            settings[lanKey] = on
            // A UUID starts with 8 hex characters before its first hyphen, so take(8) yields
            // something like "3f2a9c1e". An existing password survives toggling LAN off and on.
            if (settings[lanPassKey].isNullOrBlank()) settings[lanPassKey] = UUID.randomUUID().toString().take(8)
        }
    }
    /** Trimmed at write. */
    suspend fun setDns(v: String) { context.dataStore.edit { it[dnsKey] = v.trim() } }
    suspend fun setExclude(v: String) { context.dataStore.edit { it[excludeKey] = v } }

    /** Remembered tunnel choice, null while unset. */
    val autoConnect: Flow<Boolean?> = context.dataStore.data.map { it[autoConnectKey] }

    // Once set, the value cannot return to null through this setter. clearAccess does not remove
    // it.
    suspend fun setAutoConnect(on: Boolean) {
        context.dataStore.edit { it[autoConnectKey] = on }
    }

    val noticeDismissed: Flow<String> = context.dataStore.data.map { it[noticeDismissedKey].orEmpty() }

    suspend fun setNoticeDismissed(id: String) {
        context.dataStore.edit { it[noticeDismissedKey] = id }
    }

    val clipOffered: Flow<String> = context.dataStore.data.map { it[clipOfferedKey].orEmpty() }

    suspend fun setClipOffered(v: String) {
        context.dataStore.edit { it[clipOfferedKey] = v }
    }

    val vlessaPick: Flow<String> = context.dataStore.data.map { it[vlessaPickKey].orEmpty() }

    suspend fun setVlessaPick(tag: String) {
        context.dataStore.edit {
            // An empty tag removes the key, so vlessaPick reads "" again.
            if (tag.isEmpty()) it.remove(vlessaPickKey) else it[vlessaPickKey] = tag
        }
    }

    /** "auto" or a country slug. */
    suspend fun setSelectedCountry(country: String) {
        context.dataStore.edit { it[selectedCountryKey] = country }
    }

    val netRails: Flow<String> = context.dataStore.data.map { it[netRailsKey].orEmpty() }

    suspend fun setNetRails(json: String) {
        context.dataStore.edit { it[netRailsKey] = json }
    }

    val locationProfile: Flow<String> = context.dataStore.data.map { it[locationProfileKey].orEmpty() }

    suspend fun setLocationProfile(profile: String) {
        context.dataStore.edit { it[locationProfileKey] = profile }
    }

    val routingOnboarded: Flow<Boolean> = context.dataStore.data.map { it[routingOnboardedKey] ?: false }

    val arbPin: Flow<Boolean> = context.dataStore.data.map { it[arbPinKey] ?: false }

    suspend fun setArbPin(on: Boolean) {
        context.dataStore.edit { it[arbPinKey] = on }
    }

    val whiteAddrs: Flow<Set<String>> = context.dataStore.data.map { it[whiteAddrsKey] ?: emptySet() }

    suspend fun setWhiteAddrs(v: Set<String>) {
        context.dataStore.edit { it[whiteAddrsKey] = v }
    }

    val lead: Flow<AccountClient.Lead?> = LeadFlow(context.dataStore.data, this)

    suspend fun setLead(v: AccountClient.Lead?) {
        // All three lead fields are replaced together in one transaction.
        context.dataStore.edit { prefs -> writeLead(prefs, v) }
    }

    val fleetVersion: Flow<String> = context.dataStore.data.map { it[fleetKey].orEmpty() }

    suspend fun setFleetVersion(v: String) {
        context.dataStore.edit { it[fleetKey] = v }
    }

    suspend fun setCabinet(info: CabinetInfo) {
        context.dataStore.edit { it[cabinetKey] = encodeCabinet(info) }
    }

    val urltestTolerance: Flow<Int> = context.dataStore.data.map { it[urltestToleranceKey] ?: 0 }

    suspend fun setUrltestTolerance(ms: Int) {
        // Out-of-range values are clamped: 2500 is stored as 2000, and -5 as 0.
        context.dataStore.edit { it[urltestToleranceKey] = ms.coerceIn(0, 2000) }
    }

    /** Mark the one-time routing prompt as shown. */
    suspend fun setRoutingOnboarded() {
        context.dataStore.edit { it[routingOnboardedKey] = true }
    }

    /** One-time consent to the safety disclaimer. */
    val eulaAccepted: Flow<Boolean> = context.dataStore.data.map { it[eulaKey] ?: false }

    suspend fun setEulaAccepted() { context.dataStore.edit { it[eulaKey] = true } }

    val accessCode: Flow<String> = context.dataStore.data.map { it[codeKey].orEmpty() }

    val updateSnoozedCode: Flow<Int> = context.dataStore.data.map { it[updateSnoozedKey] ?: 0 }
    val updateSnoozedAt: Flow<Long> = context.dataStore.data.map { it[updateSnoozedAtKey] ?: 0L }

    /** Record the user's "Later" as a (code, timestamp) pair in one edit,
     *  replacing any prior snooze. */
    suspend fun snoozeUpdate(code: Int, atMs: Long) {
        // Code and timestamp are written together, so a reader never pairs a new code with an old
        // time.
        context.dataStore.edit {
            it[updateSnoozedKey] = code
            it[updateSnoozedAtKey] = atMs
        }
    }

    val configBody: Flow<String> = context.dataStore.data.map { it[configKey].orEmpty() }

    /** Mirror "do we have a code?" out to the widget prefs synchronously, in plain
     *  SharedPreferences because DataStore's `.edit` is async. Failures are
     *  caught and returned. */
    private fun mirrorHasCode(value: String): Result<Unit> = runCatching {
        // The lock orders these mirror writes with reconcileHasCodeMirror. apply() updates the
        // in-memory prefs at once and writes to disk later.
        synchronized(mirrorLock) {
            context.getSharedPreferences("orden_widget", Context.MODE_PRIVATE).edit()
                .putBoolean("has_code", value.isNotBlank()).apply()
        }
    }

    /** Re-derive the widget mirror from the stored access code. Failures are
     *  caught and returned. */
    fun reconcileHasCodeMirror(): Result<Unit> = runCatching {
        synchronized(mirrorLock) {
            // This blocks the calling thread until the first stored value is read.
            val code = runBlocking { accessCode.first() }
            context.getSharedPreferences("orden_widget", Context.MODE_PRIVATE).edit()
                .putBoolean("has_code", code.isNotBlank()).apply()
        }
    }

    /** Persist the code AND its cabinet in one transaction, so the UI never reads
     *  the new code against an old cabinet. The `has_code` widget mirror is
     *  written synchronously first ([mirrorHasCode]). */
    suspend fun setAccessAndCabinet(code: String, config: String, info: CabinetInfo) {
        // The mirror is written before the edit and only its blankness matters. A new code also
        // drops any parked code.
        mirrorHasCode(code)
        context.dataStore.edit {
            it[codeKey] = code; it.remove(parkedCodeKey)
            it[configKey] = config; it[cabinetKey] = encodeCabinet(info)
        }
    }

    suspend fun setAccess(code: String, config: String) {
        mirrorHasCode(code)
        context.dataStore.edit {
            it[codeKey] = code; it.remove(parkedCodeKey); it[configKey] = config
        }
    }

    val subSource: Flow<String> = context.dataStore.data.map { it[subSourceKey].orEmpty() }

    /** Store a fetched config body plus its source. The widget mirror gets "sub"
     *  for a non-blank body, never the body itself. */
    suspend fun setVlessaSubscription(source: String, body: String) {
        // Only the blankness of the body reaches the mirror.
        mirrorHasCode(if (body.isBlank()) "" else "sub")
        context.dataStore.edit {
            it[configKey] = body
            it[subSourceKey] = source
        }
    }

    val subs: Flow<List<VlessaSubs.Entry>> = context.dataStore.data.map { VlessaSubs.decode(it[subsKey].orEmpty()) }

    val activeSubId: Flow<String> = context.dataStore.data.map { it[subActiveKey].orEmpty() }

    /** Upsert a sub (keyed by id) and make it active when asked, when nothing is
     *  active yet, or when it already is the active one. */
    suspend fun saveSub(e: VlessaSubs.Entry, activate: Boolean) {
        context.dataStore.edit { p ->
            val list = VlessaSubs.decode(p[subsKey].orEmpty())
                .filterNot { it.id == e.id } + e
            p[subsKey] = VlessaSubs.encode(list)
            // This is true when no sub is active yet or when this id already is the active one.
            // Re-saving the active sub then refreshes its source and body even without activate.
            val wasActive = p[subActiveKey].isNullOrBlank() || p[subActiveKey] == e.id
            if (activate || wasActive) {
                // The pick tag belongs to the old sub, so it is dropped only when the active id
                // actually changes.
                if (p[subActiveKey] != e.id) p.remove(vlessaPickKey)
                p[subActiveKey] = e.id
                p[subSourceKey] = e.source
                // While a code is held, the serving body is left untouched.
                if (p[codeKey].isNullOrBlank()) p[configKey] = e.body
            }
        }
        // This runs after the edit and always turns the widget mirror on, because a saved sub now
        // exists.
        mirrorHasCode("sub")
    }

    /** Delete one sub by id; if it was active, promote the next remaining (or
     *  clear the active body if the list is now empty). */
    suspend fun deleteSub(id: String) {
        var left = true
        context.dataStore.edit { p ->
            val list = VlessaSubs.decode(p[subsKey].orEmpty()).filterNot { it.id == id }
            p[subsKey] = VlessaSubs.encode(list)
            if (p[subActiveKey] == id) {
                p.remove(vlessaPickKey)
                val next = list.firstOrNull()
                // The first remaining entry becomes active. When the list is now empty, the active
                // id and source become "" and, with no code held, so does the body.
                p[subActiveKey] = next?.id ?: ""
                p[subSourceKey] = next?.source ?: ""
                if (p[codeKey].isNullOrBlank()) p[configKey] = next?.body ?: ""
            }
            // Whether a serving body remains after this edit.
            left = p[configKey].orEmpty().isNotBlank()
        }
        mirrorHasCode(if (left) "sub" else "")
    }

    /** Make an already-saved sub the active body (no code change). */
    suspend fun activateSub(id: String) {
        context.dataStore.edit { p ->
            val e = VlessaSubs.decode(p[subsKey].orEmpty()).firstOrNull { it.id == id } ?: return@edit
            if (p[subActiveKey] != e.id) p.remove(vlessaPickKey)
            p[subActiveKey] = e.id; p[subSourceKey] = e.source
            if (p[codeKey].isNullOrBlank()) p[configKey] = e.body
        }
    }

    val parkedCode: Flow<String> = context.dataStore.data.map { it[parkedCodeKey].orEmpty() }

    /** Switch to a sub: activate it, clear the access, and park the code that was
     *  held (if any) so it can be restored later. */
    suspend fun switchToSub(id: String) {
        // The code must be read before clearAccess, which removes both the code and the parked
        // code. Parking happens last so that clear does not wipe it. A blank code leaves nothing
        // parked.
        val code = accessCode.first()
        // Activating first means clearAccess serves the newly active sub's body. While a code is
        // held, activateSub does not touch the config body.
        activateSub(id)
        clearAccess()
        if (code.isBlank()) return
        context.dataStore.edit { it[parkedCodeKey] = code }
    }

    suspend fun setConfigBody(value: String) {
        context.dataStore.edit { settings -> settings[configKey] = value }
    }

    suspend fun clearAccess() {
        // Tear down the persisted network rails first; a failure here does not
        // stop the clear.
        runCatching {
            withContext(Dispatchers.IO) {
                // A synchronized block cannot suspend, so the suspending teardown runs under
                // runBlocking inside the lock, on the IO dispatcher.
                synchronized(netRailsLock) { runBlocking { clearAccessRails() } }
            }
        }
        // These keys are all removed in one transaction. Subs, their active id, routing and device
        // settings are kept.
        context.dataStore.edit {
            it.remove(codeKey)
            it.remove(parkedCodeKey)
            it.remove(configKey)
            it.remove(cabinetKey)
            it.remove(arbPinKey)
            it.remove(whiteAddrsKey)
            it.remove(leadModeKey)
            it.remove(leadWhiteKey)
            it.remove(leadHoldKey)
            it.remove(urltestToleranceKey)
            // Keep the saved subs: if one is active, serve its body as the config.
            val active = VlessaSubs.decode(it[subsKey].orEmpty()).firstOrNull { s -> s.id == it[subActiveKey] }
            if (active != null) it[configKey] = active.body
        }
        // A surviving sub body keeps the widget mirror on.
        mirrorHasCode(if (!subActiveBody().isNullOrBlank()) "sub" else "")
    }

    /** The currently stored config body. */
    private suspend fun subActiveBody(): String? = context.dataStore.data.first()[configKey]

    val cabinet: Flow<CabinetInfo?> = context.dataStore.data.map { it[cabinetKey]?.let { s -> decodeCabinet(s) } }

    // Cabinet summary round-trips through one JSON string under a single key.
    private fun encodeCabinet(c: CabinetInfo): String = JSONObject().apply {
        // A null plan is stored as JSON null so decodeCabinet can tell it apart through isNull.
        put("plan", c.plan ?: JSONObject.NULL)
        put("used", c.usedBytes); put("total", c.totalBytes); put("expire", c.expireEpoch)
        put("ref", c.ref); put("refCount", c.refCount); put("refDays", c.refDays)
        put("uid", c.uid); put("shaped", c.shaped)
        put("shapedMonth", c.shapedMonth); put("shapeGb", c.shapeGb)
        put("topupGb", c.topupGb); put("topupPrice", c.topupPrice)
        // Provider and notice are omitted when null rather than written as null.
        c.provider?.let { put("provider", it.toJson()) }
        c.notice?.let { put("notice", it.toJson()) }
        put("servers", JSONArray().apply {
            c.servers.forEach {
                put(JSONObject().put("id", it.id).put("label", it.label).put("ip", it.ip)
                    .put("country", it.country).put("port", it.port))
            }
        })
    }.toString()

    // Missing "used", "total" or "expire", or malformed JSON, makes the whole decode yield null
    // instead of throwing.
    internal fun decodeCabinet(s: String): CabinetInfo? = runCatching {
        val j = JSONObject(s)
        val a = j.optJSONArray("servers")
        CabinetInfo(
            plan = if (j.isNull("plan")) null else j.getString("plan"),
            usedBytes = j.getLong("used"), totalBytes = j.getLong("total"),
            expireEpoch = j.getLong("expire"),
            ref = j.optString("ref", ""), refCount = j.optInt("refCount", 0),
            refDays = j.optInt("refDays", 0),
            uid = j.optString("uid", ""),
            servers = buildList {
                // With no "servers" array the list is empty.
                if (a != null) for (i in 0 until a.length()) a.getJSONObject(i).let {
                    add(ServerOption(it.optString("id"), it.optString("label"), it.optString("ip"),
                        it.optString("country"), it.optInt("port", 0)))
                }
            },
            shaped = j.optBoolean("shaped", false),
            shapedMonth = j.optString("shapedMonth", ""),
            shapeGb = j.optInt("shapeGb", 0), topupGb = j.optInt("topupGb", 0),
            topupPrice = j.optString("topupPrice", ""),
            provider = j.optString("provider", "").let { SubscriptionMeta.fromJson(it) },
            notice = AppNotice.from(j.optJSONObject("notice")))
    }.getOrNull()
}
