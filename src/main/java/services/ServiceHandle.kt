package services

import registry.RegistryHolder

class ServiceHandle(@JvmField val name: String) {
    @Volatile
    @JvmField
    var released = false

    init {
        // A later handle with the same name replaces this one in the registry.
        RegistryHolder.instances[name] = this
    }

    // The handle stays registered after release, so it can still be found by name.
    fun release() {
        check(!released) { "Service handle $name is already released" }
        released = true
    }

    companion object {
        @JvmStatic
        fun forName(name: String): ServiceHandle =
            RegistryHolder.instances[name] ?: throw IllegalStateException("No service handle named $name")
    }
}
