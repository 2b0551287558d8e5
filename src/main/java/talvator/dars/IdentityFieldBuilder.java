/*
 * Collects RemoteIdData messages and flattens them into one comma separated line with fixed
 * columns. build sorts the messages, then walks them once in the order Basic ID, Location, Auth,
 * Self ID, System, Operator ID. It writes each present section's CSV or a run of commas for an
 * absent one, then rescans to emit 16 authentication page slots. The walk relies on the sort
 * producing that type order; otherwise sections come out padded.
 */
package talvator.dars;

import java.util.ArrayList;
import java.util.Collections;

public class IdentityFieldBuilder {

    /**
     * These comma runs stand in for a missing section, and their widths fix the column layout of
     * the line.
     */
    private static final String COMMA = ",";
    private static final String COMMAS_2 = ",,";
    private static final String COMMAS_2_SPARE = COMMAS_2;
    private static final String COMMAS_3 = ",,,";
    private static final String COMMAS_6 = ",,,,,,";
    private static final String COMMAS_12 = ",,,,,,,,,,,,";
    private static final String COMMAS_19 = ",,,,,,,,,,,,,,,,,,,";

    private int position = 0;
    /**
     * Messages are kept in arrival order, duplicates included, until build sorts them in place.
     */
    private final ArrayList<RemoteIdData.Message> entries = new ArrayList<>();

    /**
     * Set the position.
     *
     * @param p value
     */
    public void setPosition(int p) {
        position = p;
    }

    /**
     * Builds a comma separated line from the collected messages, padding
     * missing sections with empty fields.
     *
     * @return the builder, or null when no message was added
     */
    public StringBuilder build() {
        // Returns null instead of an all-empty line, so callers must check for it.
        if (entries.size() == 0) {
            return null;
        }

        // collate
        Collections.sort(entries);

        StringBuilder sb = new StringBuilder();

        // pageSlot counts authentication page slots 0 to 15, and idx is the cursor into the sorted
        // list.
        int pageSlot = 0, idx = 0;

        // Basic ID - two slots
        for (int k = 0; k < 2; k++) {
            // Each of the two slots takes the next Basic ID or three commas, so one Basic ID gives
            // its CSV followed by ",,,".
            if (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.BASIC_ID) {
                sb.append(((RemoteIdData.BasicId) entries.get(idx).data).toCsv());
                idx++;
            } else {
                sb.append(COMMAS_3);
            }
        }

        // Basic IDs beyond the second are skipped so they don't block the later sections.
        while (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.BASIC_ID)
            idx++;

        // Location - only the first entry is written
        if (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.LOCATION) {
            sb.append(((RemoteIdData.Location) entries.get(idx).data).toCsv());
            idx++;
        } else {
            sb.append(COMMAS_19);
        }

        while (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.LOCATION)
            idx++;

        // Auth - written at the end
        while (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.AUTH)
            idx++;

        // Self ID - only the first entry is written
        if (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.SELFID) {
            sb.append(((RemoteIdData.SelfId) entries.get(idx).data).toCsv());
            idx++;
        } else
            sb.append(COMMAS_2);

        while (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.SELFID)
            idx++;

        // System - only the first entry is written
        if (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.SYSTEM) {
            sb.append(((RemoteIdData.SystemMsg) entries.get(idx).data).toCsv());
            idx++;
        } else {
            sb.append(COMMAS_12);
        }

        while (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.SYSTEM)
            idx++;

        // Operator ID
        if (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.OPERATOR_ID) {
            // idx isn't advanced because it is reset just below.
            sb.append(((RemoteIdData.OperatorId) entries.get(idx).data).toCsv());
        } else
            sb.append(COMMAS_2);

        // authentication

        idx = 0;

        // skip to the authentication entries, which follow basic ID and location
        while (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.BASIC_ID)
            idx++;

        // Past the Basic ID and Location entries, the sorted list reaches the authentication
        // pages.
        while (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.LOCATION)
            idx++;

        // up to 16 pages could be present, put out pages as they come or empty
        // fields.
        while (pageSlot < 16) {
            // A slot is filled only when the waiting page's number equals the slot. Pages 0 and 2
            // give page 0, six commas, page 2, then thirteen empty slots. A page that doesn't
            // match when reached, such as a duplicate, leaves itself and every later slot empty.
            if (idx < entries.size() && entries.get(idx).header.type == RemoteIdData.MessageType.AUTH) {
                RemoteIdData.Message message = entries.get(idx);
                if (((RemoteIdData.Authentication) message.data).getPageNumber() == pageSlot) {
                    sb.append(((RemoteIdData.Authentication) message.data).toCsv());
                    idx++;
                } else {
                    sb.append(COMMAS_6);
                }
            } else {
                sb.append(COMMAS_6);
            }
            pageSlot++;
        }

        // The builder itself is returned so the caller can keep appending.
        return sb;
    }

    public void add(RemoteIdData.Message<?> message) {
        entries.add(message);
    }

    public int getPosition() {
        return position;
    }
}
