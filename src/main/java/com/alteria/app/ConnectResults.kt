/*
 * Starts one async job per account in the caller's scope, waits for all, and pairs each provider
 * with its listing outcome.
 */
package com.alteria.app

import com.alteria.app.data.Account
import com.alteria.app.data.Provider
import com.alteria.app.data.RemoteModel
import com.alteria.app.net.Backends
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Fetches each account's model list concurrently. */
internal class ConnectResults(private val accounts: Map<Provider, Account>) {
    /**
     * Results come back in the map's value order, since awaitAll keeps the order of its deferreds.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<Provider, Result<List<RemoteModel>>>> =
        accounts.values.map { account ->
            scope.async {
                // runCatching keeps one account's failure from making awaitAll throw; the error is
                // carried in the pair instead.
                account.provider to runCatching { Backends.listModels(account) }
            }
        }.awaitAll()
}
