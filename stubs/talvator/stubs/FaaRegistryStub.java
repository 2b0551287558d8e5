/*
 * Stands in for the FAA drone registry web service that FaaRegistryService queries, which cannot be
 * reached from this machine. It binds to 127.0.0.1 on a free port and answers the two requests the
 * service makes: the document list page, which hands out a session cookie, and the serialNumbers
 * search, which needs a cookie it has handed out (none gives 403, an unknown or expired one 401) and
 * returns data.items holding the record the caller gave for the asked serial, or no items.
 */
package talvator.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class FaaRegistryStub extends NanoHTTPD {

    private static final String COOKIE_NAME = "SESSION";

    /** One registry entry, served under the field names FaaRegistryService reads. */
    public static final class Record {
        final String make;
        final String model;
        final String serialStart;
        final String serialEnd;
        final String fccId;
        final String docNumber;

        public Record(String make, String model, String serialStart, String serialEnd,
                String fccId, String docNumber) {
            this.make = make;
            this.model = model;
            this.serialStart = serialStart;
            this.serialEnd = serialEnd;
            this.fccId = fccId;
            this.docNumber = docNumber;
        }
    }

    private final Map<String, Record> records;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Serves the given serial -> record map; started at once. */
    public FaaRegistryStub(Map<String, Record> records) throws IOException {
        super("127.0.0.1", 0);
        this.records = records;
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** Value for the faa_base_url setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Paths of the requests received so far, in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Forgets every cookie handed out, as when the sessions time out. */
    public void expireSessions() {
        sessions.clear();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        requests.add(uri);
        if ("/listdocs".equals(uri)) {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            Response page = newFixedLengthResponse(Response.Status.OK, "text/html",
                    "<html><body>UAS documents</body></html>");
            page.addHeader("Set-Cookie", COOKIE_NAME + "=" + id + "; Path=/; HttpOnly");
            return page;
        }
        if (!"/api/v1/serialNumbers".equals(uri)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }
        String cookie = session.getHeaders().get("cookie");
        if (cookie == null) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json",
                    "{\"message\":\"Forbidden\"}");
        }
        if (!sessions.contains(sessionId(cookie))) {
            return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json",
                    "{\"message\":\"Unauthorized\"}");
        }
        Record record = records.get(session.getParms().get("serialNumber"));
        StringBuilder json = new StringBuilder("{\"data\":{\"items\":[");
        if (record != null) {
            // A field the record has no value for is left out of the item.
            String[][] fields = {{"makeName", record.make}, {"modelName", record.model},
                    {"serialNumberStart", record.serialStart}, {"serialNumberEnd", record.serialEnd},
                    {"fccId", record.fccId}, {"docNumber", record.docNumber}};
            String separator = "";
            json.append('{');
            for (String[] field : fields) {
                if (field[1] == null) continue;
                json.append(separator).append(quote(field[0])).append(':').append(quote(field[1]));
                separator = ",";
            }
            json.append('}');
        }
        json.append("],\"totalItems\":").append(record != null ? 1 : 0).append("}}");
        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
    }

    // The value of this stub's cookie in a Cookie header ("a=1; SESSION=id")
    private static String sessionId(String cookieHeader) {
        for (String part : cookieHeader.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && COOKIE_NAME.equals(pair[0])) {
                return pair[1];
            }
        }
        return "";
    }

    private static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
