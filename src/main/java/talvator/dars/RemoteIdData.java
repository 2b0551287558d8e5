/*
 * The per-message data IdentityFieldBuilder collects and lays out as one CSV line: each decoded
 * Remote ID message wrapped with its message type, which orders the messages (Basic ID,
 * Location, Auth, Self ID, System, Operator ID). Each section's toCsv writes its fields, each
 * followed by a comma, as many as the builder pads an absent section with: Basic ID 3, Location
 * 19, Self ID 2, System 12, Operator ID 2 and 6 for each authentication page.
 */
package talvator.dars;

import java.util.Locale;

public class RemoteIdData {

    public enum MessageType {
        BASIC_ID, LOCATION, AUTH, SELFID, SYSTEM, OPERATOR_ID
    }

    public static class Header {
        public final MessageType type;

        public Header(MessageType type) {
            this.type = type;
        }
    }

    /** One message with its header; messages sort by type. */
    public static class Message<T> implements Comparable<Message<?>> {
        public final Header header;
        public final T data;

        public Message(MessageType type, T data) {
            this.header = new Header(type);
            this.data = data;
        }

        @Override
        public int compareTo(Message<?> other) {
            return header.type.compareTo(other.header.type);
        }
    }

    private static String fields(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            String s = v == null ? "" : v.toString();
            sb.append(s.replace(",", " ")).append(',');
        }
        return sb.toString();
    }

    private static String num(double v) {
        return String.format(Locale.US, "%.7f", v);
    }

    public static class BasicId {
        private final BasicIdMessage m;

        public BasicId(BasicIdMessage m) {
            this.m = m;
        }

        public String toCsv() {
            return fields(m.getIdType(), m.getUaType(), m.getIdString());
        }
    }

    public static class Location {
        private final Location2 m;

        public Location(Location2 m) {
            this.m = m;
        }

        public String toCsv() {
            return fields(m.getVersion(), m.getCount(), m.getStatus(), m.getHeightReference(),
                    m.getDirection(), m.getHorizontalSpeed(), m.getVerticalSpeed(),
                    num(m.getLatitude()), num(m.getLongitude()), m.getPressureAltitude(),
                    m.getAltitude(), m.getHeightMeters(), m.horizontalAccuracy,
                    m.getVerticalAccuracy(), m.getBaroAccuracy(), m.speedAccuracy,
                    m.getLocationTimestampAsString(), m.timeAccuracy / 10.0, m.getTimestampString());
        }
    }

    public static class Authentication {
        private final AuthMessage m;

        public Authentication(AuthMessage m) {
            this.m = m;
        }

        public int getPageNumber() {
            return m.getPageNumber();
        }

        /** Page number, type, last page index, length, timestamp and this page's data in hex. */
        public String toCsv() {
            int page = m.getPageNumber();
            int start = page == 0 ? 0 : 17 + 23 * (page - 1);
            int end = Math.min(m.getAuthData().length, start + (page == 0 ? 17 : 23));
            StringBuilder hex = new StringBuilder();
            for (int i = start; i < end; i++) {
                hex.append(String.format(Locale.US, "%02X", m.getAuthData()[i] & 0xFF));
            }
            return fields(page, m.getAuthType(), page == 0 ? m.getLastPageIndex() : "",
                    page == 0 ? m.getDataLength() : "", page == 0 ? m.getLastTimestamp() : "", hex);
        }
    }

    public static class SelfId {
        private final Mission m;

        public SelfId(Mission m) {
            this.m = m;
        }

        public String toCsv() {
            return fields(m.getType(), m.getText());
        }
    }

    public static class SystemMsg {
        private final OperatorLocation m;

        public SystemMsg(OperatorLocation m) {
            this.m = m;
        }

        public String toCsv() {
            return fields(m.getLocationType(), m.getClassification(), num(m.getLatitude()),
                    num(m.getLongitude()), m.getAreaCount(), m.getAreaRadius(), m.getCeiling(),
                    m.getFloor(), m.getEuCategory(), m.getEuClass(), m.getAltitude(), m.timestamp);
        }
    }

    public static class OperatorId {
        private final BoundedPayloadRecord m;

        public OperatorId(BoundedPayloadRecord m) {
            this.m = m;
        }

        public String toCsv() {
            return fields(m.getOperatorIdType(), m.getPayloadText());
        }
    }
}
