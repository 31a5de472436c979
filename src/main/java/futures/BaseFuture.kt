/*
 * CompletableFuture with set and setException; each returns whether this call completed it.
 */
package futures

import java.util.concurrent.CompletableFuture

open class BaseFuture : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)

    fun setException(e: Throwable) = completeExceptionally(e)
}
