/*
 * The spoofing anomalies GpsSpoofDetector can raise on an aircraft. An aircraft holds the ones
 * currently raised as an EnumSet; the screens print their names.
 */
package talvator.dars;

public enum RemoteIdType {
    /** The same serial is heard from more than one MAC address. */
    SERIAL_COLLISION,
    /** An airborne aircraft reports latitude and longitude 0,0. */
    NULL_ISLAND,
    /** Consecutive positions imply a speed above what a drone can fly. */
    IMPOSSIBLE_SPEED,
    /** The position jumps more than 1 km within 2 s. */
    POSITION_TELEPORT,
    /** An airborne aircraft reports the same position for its whole history. */
    FROZEN_POSITION,
    /** The operator is implausibly far from the aircraft. */
    OPERATOR_DISTANCE
}
