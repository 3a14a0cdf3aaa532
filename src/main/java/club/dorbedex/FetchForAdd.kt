package club.dorbedex

// Fetches the entry for the given input, using fetchEntry's default for the other argument.
suspend fun HomeViewModel.fetchForAdd(v: String) = fetchEntry(v)
