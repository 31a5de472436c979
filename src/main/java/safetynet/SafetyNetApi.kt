package safetynet

/**
 * The private constructor makes api the only instance.
 */
class SafetyNetApi private constructor() {
    companion object {
        // The one SafetyNet API descriptor.
        @JvmField
        val api = SafetyNetApi()
    }
}
