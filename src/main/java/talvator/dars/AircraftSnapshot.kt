/*
 * Holds a frozen copy of one aircraft's Remote ID messages, registry and equipment lookups and
 * spoofing flags, keyed by its MAC address, and derives identity and display text from them.
 * Snapshots are built by AircraftObject.snapshot through fromAircraft, and identifier choice
 * and validation are delegated to AircraftObject's companion helpers.
 */
package talvator.dars

/**
 * An immutable point-in-time snapshot of an aircraft's state.
 */
data class AircraftSnapshot(
        val macAddressValue: Long,
        val connectionDetails: DurationRecord?,
        val identificationPrimary: BasicIdMessage?,
        val identificationSecondary: BasicIdMessage?,
        val locationData: Location2?,
        val authenticationInfo: AuthMessage?,
        val selfIdData: Mission?,
        val systemInfo: OperatorLocation?,
        val operatorIdData: BoundedPayloadRecord?,
        val faaRecord: FaaRegistryData?,
        /** FCC equipment data for this aircraft, or null. */
        val fccEquipment: FccEquipmentData? = null,
        /** Spoofing flags raised for this aircraft, or null. */
        val spoofingFlags: Set<RemoteIdType>? = null,
) {
    /**
     * Building is left to AircraftObject, so this companion only forwards the call.
     */
    companion object {
        /** Build a snapshot from a live AircraftObject. */
        fun fromAircraft(aircraft: AircraftObject): AircraftSnapshot = aircraft.snapshot()
    }

    /** True if any spoofing flags are set in this snapshot. */
    fun hasSpoofingFlags(): Boolean = !spoofingFlags.isNullOrEmpty()

    /** Valid identifier picked from the two identification messages, or null. */
    val identityString: String? get() {
        // pickIdentifier chooses between the two Basic ID messages and getValidIdentifier can
        // still reject that choice, so null means no usable identifier.
        return AircraftObject.getValidIdentifier(
                AircraftObject.pickIdentifier(identificationPrimary, identificationSecondary)
        )
    }

    /**
     * The best human-readable display name for this aircraft. Uses the FAA data name if available,
     * otherwise the identifier, otherwise the MAC address in upper-case hex. The result is then
     * prefixed by CallsignFormatter based on the identifier.
     */
    val displayName: String get() {
        // Fallback example: macAddressValue 11259375 becomes "Drone-ABCDEF".
        val baseName =
                faaRecord?.displayName
                        ?: identityString ?: "Drone-${macAddressValue.toString(16).uppercase()}"
        // The prefix depends on the identifier even when the base name came from FAA data.
        return CallsignFormatter.prefix(identityString, baseName)
    }
}
