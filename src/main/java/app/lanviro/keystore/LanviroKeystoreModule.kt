package app.lanviro.keystore

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import kotlin.Result

/**
 * Any Throwable is wrapped in CodedException. Success values, null included, are resolved
 * unchanged.
 */
private fun <T> Promise.settle(r: Result<T>) {
    r.onSuccess { resolve(it) }.onFailure { reject(CodedException(it)) }
}
