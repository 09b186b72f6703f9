/*
 * Runs a suspend block and completes a deferred with its value or the exception it throws.
 */
package com.cyvara.vpn.core.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class WithinBudgetJob<T>(
    private val result: CompletableDeferred<Result<T>>,
    private val block: suspend () -> T,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the deferred is already completed, complete returns false and this result is dropped.
        result.complete(runCatching { block() })
    }
}
