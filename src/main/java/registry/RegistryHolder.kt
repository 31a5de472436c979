package registry

import services.ServiceHandle
import java.util.concurrent.ConcurrentHashMap

/**
 * Entries stay after a handle is released, and a reused name replaces the old entry.
 */
object RegistryHolder {
    // Every ServiceHandle enters itself here under its name.
    @JvmField
    val instances = ConcurrentHashMap<String, ServiceHandle>()
}
