package club.dorbedex

import club.dorbedex.vpn.Providers
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загружает список провайдеров и их контакт; без ответа ничего не меняет. */
suspend fun HomeViewModel.loadProviders() {
    // A null fetch returns early, leaving current providers and contact unchanged.
    val raw = withContext(Dispatchers.IO) { fetchProvidersBody() } ?: return
    val lang = Locale.getDefault().language   // язык локали
    _providers.value = Providers.parse(raw, lang)
    _providersContact.value = Providers.contact(raw)
}
