/*
 * Concrete BaseFuture that a Wrapper carries for type 19 to complete.
 */
package threading

import futures.BaseFuture

class SettableResult : BaseFuture()
