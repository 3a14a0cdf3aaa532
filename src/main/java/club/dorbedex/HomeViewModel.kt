package club.dorbedex

import android.app.Application
import android.content.pm.ApplicationInfo
import android.telephony.TelephonyManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import club.dorbedex.data.SettingsRepository
import club.dorbedex.data.VlessaSubs
import club.dorbedex.vpn.AccountClient
import club.dorbedex.vpn.ImportLink
import club.dorbedex.vpn.Providers
import club.dorbedex.vpn.ServerPing
import club.dorbedex.vpn.SubscriptionMeta
import club.dorbedex.vpn.saveArbPin
import club.dorbedex.vpn.saveTolerance
import club.dorbedex.vpn.syncFleetAndCabinet
import club.dorbedex.vpn.syncLead
import club.dorbedex.vpn.syncWhiteAddrs
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** The home screen's state and actions: access code, subscriptions, updates, servers and settings. */
class HomeViewModel(app: Application) : AndroidViewModel(app) {

    /** An installed app of the routing screen. */
    data class AppEntry(val label: String, val pkg: String, val system: Boolean)

    /** A failure of adding or refreshing a subscription, named by its string. */
    private class SubError(val text: Int) : Exception()

    val repo = SettingsRepository(app)

    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    internal val _subError = MutableStateFlow<String?>(null)
    val subError: StateFlow<String?> = _subError.asStateFlow()
    internal val _clipOffer = MutableStateFlow<String?>(null)
    val clipOffer: StateFlow<String?> = _clipOffer.asStateFlow()
    internal val _providers = MutableStateFlow<List<Providers.Item>>(emptyList())
    val providers: StateFlow<List<Providers.Item>> = _providers.asStateFlow()
    internal val _providersContact = MutableStateFlow<String?>(null)
    val providersContact: StateFlow<String?> = _providersContact.asStateFlow()
    internal val _pings = MutableStateFlow<Map<String, Long>>(emptyMap())
    val pings: StateFlow<Map<String, Long>> = _pings.asStateFlow()

    /** The clipboard stamp last read, so one clip is looked at once. */
    var lastClipStamp: Long = 0L

    val eulaAccepted: StateFlow<Boolean?> = repo.eulaAccepted.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _pendingSub = MutableStateFlow<String?>(null)
    /** A subscription URL from an import link, waiting for the user's confirmation. */
    val pendingSub: StateFlow<String?> = _pendingSub.asStateFlow()
    private val _pendingActivation = MutableStateFlow<String?>(null)
    /** A code from an activation link that would replace the held one, waiting for confirmation. */
    val pendingActivation: StateFlow<String?> = _pendingActivation.asStateFlow()

    private val _activating = MutableStateFlow(false)
    val activating: StateFlow<Boolean> = _activating.asStateFlow()
    private val _subBusy = MutableStateFlow(false)
    val subBusy: StateFlow<Boolean> = _subBusy.asStateFlow()
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()
    private val _codeDraft = MutableStateFlow("")
    val codeDraft: StateFlow<String> = _codeDraft.asStateFlow()
    private val _update = MutableStateFlow<AccountClient.VersionInfo?>(null)
    /** A newer version than this build, not snoozed. */
    val update: StateFlow<AccountClient.VersionInfo?> = _update.asStateFlow()
    private val _playUpdate = MutableStateFlow(false)
    val playUpdate: StateFlow<Boolean> = _playUpdate.asStateFlow()
    private val _apps = MutableStateFlow<List<AppEntry>?>(null)
    val apps: StateFlow<List<AppEntry>?> = _apps.asStateFlow()

    val accessCode = repo.accessCode.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val parkedCode = repo.parkedCode.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val cabinet = repo.cabinet.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val noticeDismissed = repo.noticeDismissed.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val subs = repo.subs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeSubId = repo.activeSubId.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val servers = ServersFlow(repo.configBody).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val nodeCount = SubNodeCountFlow(repo.configBody).stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val pick = repo.vlessaPick.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    init {
        viewModelScope.launch { checkUpdate() }
        viewModelScope.launch { loadProviders() }
    }

    fun acceptEula() {
        viewModelScope.launch { repo.setEulaAccepted() }
    }

    fun offerSub(url: String) { _pendingSub.value = url }
    fun dismissSub() { _pendingSub.value = null }
    fun askReplace(code: String) { _pendingActivation.value = code }
    fun dismissReplace() { _pendingActivation.value = null }
    fun dismissClip() { _clipOffer.value = null }
    fun dismissPlayUpdate() { _playUpdate.value = false }

    fun clearError() {
        _error.value = null
        _subError.value = null
    }

    fun setCodeDraft(code: String) { _codeDraft.value = code }

    /** Redeems [code], trimmed and upper-cased; an empty code sends nothing. */
    fun redeem(code: String) { redeemJob(code) }

    private fun redeemJob(code: String): Job? {
        val c = code.trim().uppercase()
        if (c.isEmpty() || _activating.value) return null
        _activating.value = true
        _error.value = null
        return viewModelScope.launch {
            try {
                when (val r = withContext(Dispatchers.IO) { redeemDetailed(c) }) {
                    is AccountClient.RedeemResult.Ok -> {
                        clearConnectReport()
                        store(c, r.redeemed)
                        _codeDraft.value = ""
                    }
                    is AccountClient.RedeemResult.Failed -> _error.value = text(r.failure.text)
                }
            } finally {
                _activating.value = false
            }
        }
    }

    /** Keeps what a redeem gave: code, config and cabinet, then the tunnel hints. */
    private suspend fun store(code: String, res: AccountClient.Redeemed) = withContext(Dispatchers.IO) {
        storeRedeemed(code, res)
        syncLead(repo, res)
        syncWhiteAddrs(repo, res)
        syncFleetAndCabinet(repo, res)
        saveArbPin(repo, res)
        saveTolerance(repo, res)
        applyRailHintLocked(res.railHint != null, res)
        reportNodeHealth(code, res)
    }

    /** Re-redeems the held code, refreshes every subscription with a source and asks for updates. */
    fun refresh() {
        if (_refreshing.value) return
        _refreshing.value = true
        viewModelScope.launch {
            try {
                val code = repo.accessCode.first()
                if (code.isNotBlank()) {
                    when (val r = withContext(Dispatchers.IO) { refreshDetailed(code) }) {
                        is AccountClient.RedeemResult.Ok -> store(code, r.redeemed)
                        is AccountClient.RedeemResult.Failed -> _error.value = text(r.failure.text)
                    }
                }
                for (e in repo.subs.first()) if (e.source.isNotBlank()) {
                    runCatching { refreshSubscription(e) }.onFailure { _subError.value = text(R.string.err_refresh_failed) }
                }
                checkUpdate()
            } finally {
                _refreshing.value = false
            }
        }
    }

    /** Fetches [e] again; a `new-url` answer moves it to its new address under the same id. */
    private suspend fun refreshSubscription(e: VlessaSubs.Entry) {
        val (fresh, moved) = refreshSubscriptionFetch(this, e)
        val upd = if (moved.isEmpty()) fresh
        else runCatching { refreshSubscriptionFetchMoved(this, moved, fresh).first }.getOrDefault(fresh)
        refreshSubscriptionSave(this, upd)
        if (upd.id == repo.activeSubId.first()) refreshSubscriptionActivate(this, upd.id)
    }

    fun signOut() {
        viewModelScope.launch { signOutClear(this@HomeViewModel) }
    }

    /**
     * The entry for [source]: a subscription URL (or an import link carrying one) is fetched with
     * its headers; share links or a config pasted as text are their own body. [entry] keeps its id
     * when refreshing. The second value is the address the server moved the subscription to, or "".
     */
    suspend fun fetchEntry(source: String, entry: VlessaSubs.Entry? = null): Pair<VlessaSubs.Entry, String> =
        withContext(Dispatchers.IO) {
            val s = source.trim()
            if (ImportLink.isEncryptedHapp(s)) throw SubError(R.string.sub_err_crypt)
            val url = ImportLink.extractUrl(s) ?: s.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            val now = System.currentTimeMillis()
            if (url == null) {
                if (countSubNodes(s) == 0) throw SubError(R.string.sub_err_empty)
                return@withContext VlessaSubs.Entry(entry?.id ?: VlessaSubs.idFor("", s), "", s, entry?.meta, now) to ""
            }
            val (body, headers) = try {
                download(url)
            } catch (e: Exception) {
                throw SubError(R.string.sub_err_fetch)
            }
            if (countSubNodes(body) == 0) throw SubError(R.string.sub_err_empty)
            val meta = SubscriptionMeta.fromHeaders(SubscriptionMeta.directives(body) + headers)
            VlessaSubs.Entry(entry?.id ?: VlessaSubs.idFor(url, body), url, body, meta, now) to meta.movedTo(url).orEmpty()
        }

    private suspend fun download(url: String): Pair<String, Map<String, String>> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10000; c.readTimeout = 15000
            c.setRequestProperty("User-Agent", "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}")
            if (repo.sendHwid.first()) c.setRequestProperty("x-hwid", repo.hwid())
            if (c.responseCode != 200) throw IllegalStateException("HTTP ${c.responseCode}")
            val body = c.inputStream.bufferedReader().use { it.readText() }
            val headers = c.headerFields.filterKeys { it != null }.mapValues { it.value.lastOrNull().orEmpty() }
            return body to headers
        } finally {
            c.disconnect()
        }
    }

    /** Adds a subscription from a URL, an import link or pasted share links, and makes it active. */
    fun addSubscription(text: String) {
        val v = text.trim()
        if (v.isEmpty() || _subBusy.value) return
        _subBusy.value = true
        _subError.value = null
        val job = viewModelScope.launch {
            try {
                val (e, _) = fetchForAdd(v)
                saveAndSwitchSub(e, repo.accessCode.first().isNotBlank())
            } catch (e: SubError) {
                _error.value = text(e.text)
            } catch (e: Exception) {
                _error.value = text(R.string.err_save_failed)
            }
        }
        viewModelScope.launch {
            addSubscriptionTail(job)
            _subBusy.value = false
        }
    }

    /** Makes subscription [id] active; with a code held the code is parked first. */
    fun activateSubscription(id: String, onDone: () -> Unit) {
        viewModelScope.launch {
            if (repo.accessCode.first().isNotBlank()) switchToSub(this@HomeViewModel, id, onDone)
            else activateSubscriptionJob(id, onDone)
        }
    }

    fun removeSubscription(id: String) {
        viewModelScope.launch { removeSubscriptionDelete(this@HomeViewModel, id) }
    }

    /** Brings the parked code back by redeeming it; [onDone] runs once a code is held again. */
    fun useParked(onDone: () -> Unit) {
        viewModelScope.launch {
            val parked = repo.parkedCode.first()
            if (parked.isBlank()) return@launch
            useParkedCode(redeemJob(parked), this@HomeViewModel, onDone)
        }
    }

    /** Offers clipboard text that looks like a subscription, once. */
    fun onClipboard(text: String) {
        val t = text.trim()
        if (t.isEmpty() || (ImportLink.extractUrl(t) == null && !t.startsWith("http") && countSubNodes(t) == 0)) return
        viewModelScope.launch { checkClipboard(t) }
    }

    /** Stores the server pick ("" for automatic), then [onDone]. */
    fun pickServer(tag: String, onDone: () -> Unit) {
        viewModelScope.launch { setVlessaPickAndNotify(this@HomeViewModel, tag, onDone) }
    }

    /** Pings every pingable server of the active body, four at a time. */
    fun pingAll() {
        _pings.value = emptyMap()
        val gate = Semaphore(4)
        servers.value.filter { it.pingable }.forEach { viewModelScope.launch(Dispatchers.IO) { pingServer(gate, it) } }
    }

    fun refreshProviders() {
        viewModelScope.launch { loadProviders() }
    }

    fun dismissNotice(id: String) {
        viewModelScope.launch { repo.setNoticeDismissed(id) }
    }

    /** Snoozes the offered version, so it is not offered again. */
    fun dismissUpdate() {
        val v = _update.value ?: return
        _update.value = null
        viewModelScope.launch { repo.snoozeUpdate(v.code, System.currentTimeMillis()) }
    }

    private suspend fun checkUpdate() {
        val v = withContext(Dispatchers.IO) { latestVersionOrNull(repo.accessCode.first()) } ?: return
        if (v.code <= BuildConfig.VERSION_CODE || repo.updateSnoozedCode.first() == v.code) {
            _update.value = null
            return
        }
        if (BuildConfig.PLAY_BUILD) _playUpdate.value = true else _update.value = v
    }

    fun setSendHwid(on: Boolean) {
        viewModelScope.launch { repo.setSendHwid(on) }
    }

    suspend fun applyLocationProfile(profile: String) = repo.setLocationProfile(profile)

    suspend fun applySelectedCountry(country: String) = repo.setSelectedCountry(country)

    /** Lists the installed apps (but this one) by label. */
    fun loadApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            val pm = ctx.packageManager
            _apps.value = pm.getInstalledApplications(0).filter { it.packageName != ctx.packageName }.map {
                AppEntry(pm.getApplicationLabel(it).toString(), it.packageName, it.flags and ApplicationInfo.FLAG_SYSTEM != 0)
            }.sortedWith(AppEntryLabelComparator)
        }
    }

    /** The cellular operator's name, or null off a SIM. */
    fun cellOperator(): String? =
        getApplication<Application>().getSystemService(TelephonyManager::class.java)
            ?.networkOperatorName?.takeIf { it.isNotBlank() }

    private fun text(id: Int): String = getApplication<Application>().getString(id)
}
