/*
 * The Remote ID Self ID message (ASTM F3411 message type 3): a description type and up to 23
 * bytes of free text stating the purpose of the flight.
 */
package talvator.dars;

import java.nio.charset.StandardCharsets;

public class Mission extends VersionedStatus {

    /** Description types: code 0 text, 1 emergency, 2 extended status; any other code Invalid. */
    public enum DescriptionType {
        Text, Emergency, Extended_Status, Invalid
    }

    private DescriptionType type = DescriptionType.Text;
    private byte[] text = new byte[0];

    public DescriptionType getType() {
        return type;
    }

    public void setType(int code) {
        type = code >= 0 && code <= 2 ? DescriptionType.values()[code] : DescriptionType.Invalid;
    }

    public void setText(byte[] value) {
        text = value;
    }

    /** The text up to its first null byte. */
    public String getText() {
        return new String(text, 0, CollectionUtils.nullTerminatedLength(text), StandardCharsets.US_ASCII);
    }

    public String getDescription() {
        return getText();
    }
}
