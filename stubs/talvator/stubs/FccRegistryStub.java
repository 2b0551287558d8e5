/*
 * Stands in for the FCC equipment authorization search page that FccEquipmentLookup queries, which
 * cannot be reached from this machine. It binds to 127.0.0.1 on a free port and answers the
 * GenericSearchResult page for the asked fcc_id with an HTML result holding the grantee name,
 * equipment class and description of the grant the caller gave for that id, or a page saying that
 * no record was found.
 */
package talvator.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class FccRegistryStub extends NanoHTTPD {

    /** One equipment grant. */
    public static final class Grant {
        final String grantee;
        final String equipmentClass;
        final String description;

        public Grant(String grantee, String equipmentClass, String description) {
            this.grantee = grantee;
            this.equipmentClass = equipmentClass;
            this.description = description;
        }
    }

    private final Map<String, Grant> grants;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Serves the given FCC id -> grant map; started at once. */
    public FccRegistryStub(Map<String, Grant> grants) throws IOException {
        super("127.0.0.1", 0);
        this.grants = grants;
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** Value for the fcc_base_url setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The fcc_id of each search received so far, in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!"/oetcf/eas/reports/GenericSearchResult.cfm".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }
        String fccId = session.getParms().get("fcc_id");
        requests.add(fccId);
        Grant grant = fccId != null ? grants.get(fccId) : null;
        StringBuilder html = new StringBuilder("<html><body>\n");
        if (grant == null) {
            html.append("<p>No records found.</p>\n");
        } else {
            html.append("<table>\n")
                    .append("<tr><td>Grantee Name: <b>").append(escape(grant.grantee)).append("</b></td></tr>\n")
                    .append("<tr><td>Equipment Class: <b>").append(escape(grant.equipmentClass)).append("</b></td></tr>\n")
                    .append("<tr><td>Equipment Description: <b>").append(escape(grant.description)).append("</b></td></tr>\n")
                    .append("</table>\n");
        }
        html.append("</body></html>\n");
        return newFixedLengthResponse(Response.Status.OK, "text/html", html.toString());
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
