/*
 * Carries a future that type 19 completes with a callable's outcome.
 */
package bridge

import futures.BaseFuture

class Wrapper(@JvmField val future: BaseFuture)
