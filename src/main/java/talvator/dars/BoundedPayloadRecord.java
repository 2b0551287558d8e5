/*
 * Adds to VersionedStatus a byte payload capped at 20 bytes and an operator ID type clamped to the
 * range 0 to 255.
 */
package talvator.dars;

public class BoundedPayloadRecord extends VersionedStatus {
    private byte[] payload;
    private int operatorIdType;

    public byte[] getPayload() {
        return payload;
    }

    public String getPayloadText() {
        if (payload != null) {
            final int strLen = CollectionUtils.nullTerminatedLength(payload);
            for(int i = 0; i < strLen; i++) {
                byte c = payload[i];
                // only printable ASCII is accepted
                if (c <= 31 || c >= 127) {
                    return "Invalid String";
                }
            }
            return new String(payload, 0, strLen);
        } else {
            return "";
        }
    }

    public int getOperatorIdType() {
        return operatorIdType;
    }

    public BoundedPayloadRecord() {
        payload = new byte[0];
        operatorIdType = 0;
    }

    public void setPayload(byte[] value) {
        // Longer arrays are ignored and the old payload stays. The array is stored by reference,
        // and a null argument throws NullPointerException.
        if (value.length <= 20) {
            payload = value;
        }
    }

    public void setOperatorIdType(int value) {
        if (value < 0) {
            value = 0;
        }
        // For example, -5 becomes 0 and 300 becomes 255.
        operatorIdType = value > 255 ? 255 : value;
    }
}
