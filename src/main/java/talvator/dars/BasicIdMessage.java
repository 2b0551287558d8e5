/*
 * The Remote ID Basic ID message (ASTM F3411 message type 0): the ID type, the UA type and a
 * 20-byte UAS ID. The message counter, protocol version and receive time come from
 * VersionedStatus.
 */
package talvator.dars;

import java.util.Locale;

public class BasicIdMessage extends VersionedStatus {

    /** ID types in the order of their codes (0 to 4). */
    public enum IdType {
        None, Serial_Number, CAA_Registration_ID, UTM_Assigned_UUID, Specific_Session_ID
    }

    /** UA types in the order of their codes (0 to 15). */
    public enum UaType {
        None, Aeroplane, Helicopter_or_Multirotor, Gyroplane, Hybrid_Lift, Ornithopter, Glider,
        Kite, Free_Balloon, Captive_Balloon, Airship, Free_Fall_Parachute, Rocket,
        Tethered_Powered_Aircraft, Ground_Obstacle, Other
    }

    private IdType idType = IdType.None;
    private UaType uaType = UaType.None;
    private byte[] uasId = new byte[0];

    public IdType getIdType() {
        return idType;
    }

    /** Codes outside 0 to 4 (the reserved ones) read as None. */
    public void setIdType(int code) {
        idType = code >= 0 && code < IdType.values().length ? IdType.values()[code] : IdType.None;
    }

    public UaType getUaType() {
        return uaType;
    }

    public void setUaType(int code) {
        uaType = code >= 0 && code < UaType.values().length ? UaType.values()[code] : UaType.None;
    }

    /** Up to 20 bytes, null padded; a longer array keeps its first 20. */
    public void setUasId(byte[] value) {
        uasId = value.length > 20 ? java.util.Arrays.copyOf(value, 20) : value;
    }

    /** The UAS ID as text, the same as getIdString. */
    public String getUasId() {
        return getIdString();
    }

    /**
     * The UAS ID as text. A UTM-assigned UUID is binary and is given in hex ("0x" followed by all
     * 20 bytes); any other ID is printable ASCII up to its first null
     * byte, or "Invalid ID String" when it holds anything else.
     */
    public String getIdString() {
        int len = CollectionUtils.nullTerminatedLength(uasId);
        if (idType == IdType.UTM_Assigned_UUID) {
            StringBuilder sb = new StringBuilder("0x");
            for (byte b : uasId) {
                sb.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
            return sb.toString();
        }
        for (int i = 0; i < len; i++) {
            if (uasId[i] <= 31 || uasId[i] >= 127) {
                return "Invalid ID String";
            }
        }
        return new String(uasId, 0, len, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
