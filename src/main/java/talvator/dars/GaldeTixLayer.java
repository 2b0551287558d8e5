/*
 * Keeps two sets of map elements and reports every change to the pilot as a JSON message through
 * sender.sendWs. One set mirrors a shape list in the locked group ATAK_GROUP_ID, and the other
 * holds elements the pilot created in the other two groups. syncElements diffs a fresh shape list
 * against elementJson, building each element with buildElementJson, then sends create, update or
 * delete messages followed by one group refresh. The pilot-facing methods return a
 * code/message/data JSON string and keep elementOwners in step. elementJson is only touched inside
 * synchronized methods, while elementOwners is a concurrent map because its writers are not
 * synchronized.
 */
package talvator.dars;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Mirrors the current DARS map shapes as elements of the "ATAK (D.A.R.S.)" group
 * on the DJI pilot map, and keeps the elements the pilot creates in the other
 * groups.
 *
 * <p>Messages go out as {@code {biz_code, version, timestamp, data}} with the
 * biz codes {@code map_element_create}, {@code map_element_update},
 * {@code map_element_delete} and {@code map_group_refresh}. Each element carries
 * a GeoJSON feature in {@code resource.content}. {@link #syncElements} compares
 * elements while ignoring {@code update_time}, so unchanged shapes are not
 * re-sent.</p>
 */
public class GaldeTixLayer {

    private static final String LOG_TAG = "DjiMapElements";

    /** Element types, sent as {@code resource.type}. */
    public static final int TYPE_POINT = 0;
    public static final int TYPE_LINE = 1;
    public static final int TYPE_POLYGON = 2;

    /** Fixed ids of the three listed element groups. The ATAK group is read-only
     *  for the pilot. */
    static final String ATAK_GROUP_ID = "00000000-0000-4000-8000-0000000000a1";
    static final String DEFAULT_GROUP_ID = "00000000-0000-4000-8000-0000000000a2";
    static final String PILOT_GROUP_ID = "00000000-0000-4000-8000-0000000000a3";

    /** Palette that shape colours are snapped to. */
    private static final int[] DJI_COLOR_PALETTE = {
            0x2D8CF0, 0x19BE6B, 0xFFBB00, 0xB620E0, 0xE23C39, 0x212121
    };

    /**
     * One shape of the current drawing: its id, name, element type, colour and
     * coordinate pairs.
     */
    public static final class MapShape {
        final String id;            // source shape id, hashed into the element id
        final String name;
        final int type;             // TYPE_POINT / TYPE_LINE / TYPE_POLYGON
        final int color;            // 0xRRGGBB
        final double[][] coords;    // coordinate pairs (a polygon ring is closed when built)
        /**
         * Null names become empty strings and the colour is masked to 24 bits, so 0xFF2D8CF0 is
         * stored as 0x2D8CF0. coords is kept by reference, so later changes to that array show up
         * in the next build.
         */
        public MapShape(String id, String name, int type, int color, double[][] coords) {
            this.id = id;
            this.name = name != null ? name : "";
            this.type = type;
            this.color = color & 0xFFFFFF;
            this.coords = coords;
        }
    }

    private final DarsSettingsStore sender;
    /**
     * Captured once at construction and sent as the create_time of every locked-group element and
     * of every group, so it stays the same across syncs while update_time changes.
     */
    private final long startTime = System.currentTimeMillis();

    /** Live element JSON keyed by DJI element id. */
    private final Map<String, String> elementJson = new LinkedHashMap<>();

    /** Pilot-created elements, keyed by element id →
     *  {groupId, full element JSON}. */
    private final Map<String, String[]> elementOwners =
            new java.util.concurrent.ConcurrentHashMap<>();

    GaldeTixLayer(DarsSettingsStore sender) { this.sender = sender; }

    /** Builds the JSON of one element. */
    private String buildElementJson(String id, MapShape s, long now) {
        // The coordinate text is built per type: a Point is one bare position, a LineString is an
        // array of every pair, and any type other than point or line falls to the Polygon branch.
        StringBuilder coords = new StringBuilder();
        String geomType;
        switch (s.type) {
            case TYPE_POINT:
                geomType = "Point";
                // Only the first pair is used and further pairs are ignored; an empty coords array
                // throws ArrayIndexOutOfBoundsException here, and the same happens in the polygon
                // branch.
                coords.append(formatCoordinate(s.coords[0]));
                break;
            case TYPE_LINE:
                geomType = "LineString";
                coords.append('[');
                for (int i = 0; i < s.coords.length; i++) {
                    if (i > 0) coords.append(',');
                    coords.append(formatCoordinate(s.coords[i]));
                }
                coords.append(']');
                break;
            default:                      // TYPE_POLYGON → Polygon with ONE outer ring
                geomType = "Polygon";
                coords.append("[[");
                // Every pair gets a trailing comma and the first pair is appended again, so a
                // triangle A, B, C is written as [[A,B,C,A]].
                for (double[] c : s.coords) coords.append(formatCoordinate(c)).append(',');
                coords.append(formatCoordinate(s.coords[0]));   // close the ring
                coords.append("]]");
                break;
        }
        // The colour is snapped to the palette before it is written, so two shape colours that map
        // to the same entry produce identical content and trigger no update.
        String content = "{\"type\":\"Feature\",\"properties\":{\"color\":\""
                + nearestColorHex(s.color) + "\",\"clampToGround\":true},"
                + "\"geometry\":{\"type\":\"" + geomType + "\",\"coordinates\":" + coords + "}}";
        // The id is spliced in without jsonQuote because deterministicUuid yields only hex digits
        // and dashes, while the name goes through jsonQuote. update_time is the only field that
        // sameContent ignores.
        return "{\"id\":\"" + id + "\",\"name\":" + DarsSettingsStore.jsonQuote(s.name)
                + ",\"create_time\":" + startTime + ",\"update_time\":" + now
                + ",\"resource\":{\"type\":" + s.type
                + ",\"user_name\":\"ATAK\",\"content\":" + content + "}}";
    }

    /**
     * data is spliced in verbatim, so it must already be valid JSON text.
     */
    private static String buildBizMessage(String biz, String data) {
        return "{\"biz_code\":\"" + biz + "\",\"version\":\"1.0\","
                + "\"timestamp\":" + System.currentTimeMillis() + ",\"data\":" + data + "}";
    }
    private static String errorResponse(String message) {
        // Error replies use code 1 with an empty data object; the success replies in this class
        // use code 0.
        return "{\"code\":1,\"message\":" + DarsSettingsStore.jsonQuote(message) + ",\"data\":{}}";
    }

    /** Stable per-shape uuid: the SAME ATAK shape re-syncs to the same element. */
    static String deterministicUuid(String atakShapeId) {
        // nameUUIDFromBytes gives a name-based (type 3) UUID, so the same shape id always maps to
        // the same element id. The fixed prefix keeps these ids apart from UUIDs built from the
        // bare shape id.
        return java.util.UUID.nameUUIDFromBytes(
                ("dars-atak:" + atakShapeId).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }

    /** Nearest palette colour, as an RGB hex string. */
    static String nearestColorHex(int argb) {
        // Splits the colour into 8-bit channels; anything above bit 23 is ignored.
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        int best = DJI_COLOR_PALETTE[0];
        long bestDist = Long.MAX_VALUE;
        for (int c : DJI_COLOR_PALETTE) {
            long dr = r - ((c >> 16) & 0xFF), dg = g - ((c >> 8) & 0xFF), db = b - (c & 0xFF);
            // Squared RGB distance. Because the test is strict less-than, a tie keeps the earlier
            // palette entry. For example, black 0x000000 is nearest to 0x212121, at 3*33*33 =
            // 3267.
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDist) { bestDist = d; best = c; }
        }
        // Always # followed by six uppercase hex digits, so 0x2D8CF0 becomes #2D8CF0.
        return String.format(Locale.US, "#%06X", best);
    }

    /** A coordinate pair with 7 decimals. */
    private static String formatCoordinate(double[] lonLat) {
        // Element 0 is written first, since GeoJSON puts longitude before latitude. Locale.US
        // keeps the decimal separator a dot. For example, [8.5, 47.25] becomes
        // [8.5000000,47.2500000].
        return String.format(Locale.US, "[%.7f,%.7f]", lonLat[0], lonLat[1]);
    }

    // --- Messages to the pilot ---------------------------------------------------

    private void sendElement(String biz, String elementJson) {
        // Used for both create and update messages; only the biz code differs. group_id is added
        // to the outgoing copy only and is never stored in elementJson.
        sender.sendWs(buildBizMessage(biz, withGroupId(elementJson, ATAK_GROUP_ID)));
    }

    private void sendDelete(String id) {
        sender.sendWs(buildBizMessage("map_element_delete",
                "{\"id\":\"" + id + "\",\"group_id\":\"" + ATAK_GROUP_ID + "\"}"));
    }

    private static boolean sameContent(String a, String b) {
        return stripUpdateTime(a).equals(stripUpdateTime(b));
    }
    private static String stripUpdateTime(String json) {
        // Removes the key and its digits but leaves the surrounding commas, which is enough for
        // comparison because both sides are stripped the same way.
        return json.replaceAll("\"update_time\":\\d+", "");
    }
    private static String withGroupId(String json, String groupId) {
        // Precondition: json is an object whose last character is its closing brace. That brace is
        // dropped, group_id is appended and the brace is restored.
        return json.substring(0, json.length() - 1)
                + ",\"group_id\":" + DarsSettingsStore.jsonQuote(groupId) + "}";
    }

    public synchronized int elementCount() { return elementJson.size(); }

    public synchronized void clear() {
        // An empty layer sends nothing, not even a refresh.
        if (elementJson.isEmpty()) return;
        // One delete goes out per element, then the map is emptied and a single refresh follows,
        // so the pilot re-reads the group once.
        for (String id : elementJson.keySet()) sendDelete(id);
        elementJson.clear();
        sendGroupRefresh(ATAK_GROUP_ID);
    }

    // ===== Requests from the pilot ===============================================

    /** Lists the groups with their elements; a non-empty id limits it to that group. */
    synchronized String listGroups(String groupId) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"code\":0,\"message\":\"success\",\"data\":[");
        // Each row holds id, display name, type and is_lock; only the locked group is marked true.
        String[][] groups = {
                {ATAK_GROUP_ID, "ATAK (D.A.R.S.)", "0", "true"},
                {DEFAULT_GROUP_ID, "Default", "1", "false"},
                {PILOT_GROUP_ID, "Pilot shared", "2", "false"}
        };
        boolean first = true;
        for (String[] g : groups) {
            // The argument is compared with the group id, not the name. Null or empty lists all
            // three groups, and an unknown id gives an empty data array.
            if (groupId != null && !groupId.isEmpty() && !groupId.equals(g[0])) continue;
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"id\":\"").append(g[0]).append("\",\"name\":")
              .append(DarsSettingsStore.jsonQuote(g[1]))
              .append(",\"type\":").append(g[2])
              .append(",\"is_lock\":").append(g[3])
              .append(",\"create_time\":").append(startTime)
              .append(",\"elements\":[");
            boolean firstElement = true;
            // The locked group lists elementJson as stored, without group_id. The other groups
            // list the pilot elements whose owner slot names them.
            if (ATAK_GROUP_ID.equals(g[0])) {
                for (String json : elementJson.values()) {
                    if (!firstElement) sb.append(',');
                    firstElement = false;
                    sb.append(json);
                }
            } else {
                for (String[] owned : elementOwners.values()) {
                    if (!g[0].equals(owned[0])) continue;
                    if (!firstElement) sb.append(',');
                    firstElement = false;
                    sb.append(owned[1]);
                }
            }
            sb.append("]}");
        }
        sb.append("]}");
        return sb.toString();
    }

    /** Asks the pilot to re-read a group. */
    void sendGroupRefresh(String groupId) {
        sender.sendWs(buildBizMessage("map_group_refresh",
                "{\"ids\":[" + DarsSettingsStore.jsonQuote(groupId) + "]}"));
    }

    /** Stores an element the pilot created and acks with its id. */
    String createElement(String groupId, String body) {
        // The locked group only changes through syncElements, so pilot writes to it are refused
        // before the body is parsed.
        if (ATAK_GROUP_ID.equals(groupId)) {
            return errorResponse("layer is read-only");
        }
        try {
            JSONObject request = new JSONObject(body);
            String id = request.optString("id", "");
            // A missing or empty id gets a random UUID. A given id that already exists replaces
            // the old entry, even if it belongs to another group.
            if (id.isEmpty()) id = java.util.UUID.randomUUID().toString();
            JSONObject full = new JSONObject();
            full.put("id", id);
            full.put("name", request.optString("name", ""));
            long now = System.currentTimeMillis();
            // Both times are set to now, and any times in the body are ignored.
            full.put("create_time", now);
            full.put("update_time", now);
            full.put("resource", request.optJSONObject("resource"));
            // Slot 0 holds the group id and slot 1 the element JSON without group_id; the group id
            // is only added to the outgoing message.
            elementOwners.put(id, new String[]{groupId, full.toString()});
            sender.sendWs(buildBizMessage("map_element_create", withGroupId(full.toString(), groupId)));
            sendGroupRefresh(groupId);
            return "{\"code\":0,\"message\":\"success\",\"data\":{\"id\":" + JSONObject.quote(id) + "}}";
        } catch (Exception ex) {
            // Malformed body JSON ends here and is answered with code 1.
            Log.w(LOG_TAG, "pilot element create failed: " + ex.getMessage());
            return errorResponse("bad element");
        }
    }

    /** Deletes a pilot-created element; unknown ids get an error. */
    String deleteElement(String id) {
        // remove doubles as the lookup. Locked-group ids are never in elementOwners, so they get
        // this error too.
        String[] owner = elementOwners.remove(id);
        if (owner == null) return errorResponse("read-only or unknown element");
        sender.sendWs(buildBizMessage("map_element_delete",
                "{\"id\":" + DarsSettingsStore.jsonQuote(id)
                + ",\"group_id\":" + DarsSettingsStore.jsonQuote(owner[0]) + "}"));
        sendGroupRefresh(owner[0]);
        return "{\"code\":0,\"message\":\"success\",\"data\":{}}";
    }

    /** Forgets the tracked elements of a group (not the ATAK group) and refreshes it. */
    String deleteGroup(String groupId) {
        if (ATAK_GROUP_ID.equals(groupId)) {
            return errorResponse("layer is read-only");
        }
        // The iterator's remove drops entries while iterating. No per-element delete message is
        // sent, only the refresh.
        for (java.util.Iterator<Map.Entry<String, String[]>> it =
                     elementOwners.entrySet().iterator(); it.hasNext(); ) {
            if (groupId.equals(it.next().getValue()[0])) it.remove();
        }
        // An unknown group id still gets a refresh and a success reply.
        sendGroupRefresh(groupId);
        return "{\"code\":0,\"message\":\"success\",\"data\":{}}";
    }

    /** Applies a name, content or resource change to a pilot-created element;
     *  unknown ids get an error. */
    String updateElement(String elementId, String body) {
        String[] owner = elementOwners.get(elementId);
        if (owner == null) return errorResponse("read-only or unknown element");
        try {
            JSONObject patch = new JSONObject(body);
            JSONObject full = new JSONObject(owner[1]);
            if (patch.has("name")) full.put("name", patch.optString("name", ""));
            // content is written into the existing resource. A resource key in the same patch is
            // applied afterwards and replaces the whole resource, content included.
            if (patch.has("content") && full.optJSONObject("resource") != null) {
                full.getJSONObject("resource").put("content", patch.get("content"));
            }
            if (patch.has("resource")) full.put("resource", patch.get("resource"));
            // create_time is kept from the stored JSON; only update_time is renewed.
            full.put("update_time", System.currentTimeMillis());
            // A new array replaces owner instead of editing it, and it keeps the same group id. It
            // replaces only the array read above, so an element deleted or changed meanwhile is
            // neither revived nor overwritten.
            if (!elementOwners.replace(elementId, owner, new String[]{owner[0], full.toString()})) {
                return errorResponse("read-only or unknown element");
            }
            sender.sendWs(buildBizMessage("map_element_update", withGroupId(full.toString(), owner[0])));
            sendGroupRefresh(owner[0]);
        } catch (Exception ex) {
            return errorResponse("bad element");
        }
        return "{\"code\":0,\"message\":\"success\",\"data\":{}}";
    }

    /** Re-sends every element of the ATAK group and refreshes the group. */
    public synchronized void resendAll() {
        // Every element is sent as a create, whatever the pilot already holds.
        for (String json : elementJson.values()) sendElement("map_element_create", json);
        sendGroupRefresh(ATAK_GROUP_ID);
    }

    /** Diff the GIVEN shapes against the layer: create new, update changed, delete
     *  gone — then refresh the group if anything changed. */
    public synchronized void syncElements(List<MapShape> shapes) {
        long now = System.currentTimeMillis();
        // seen collects this sync's element ids. Anything in elementJson that is not in it is
        // deleted afterwards.
        Set<String> seen = new HashSet<>();
        int created = 0, updated = 0, deleted = 0;
        boolean changed = false;
        for (MapShape shape : shapes) {
            String id = deterministicUuid(shape.id);   // unique per shape, stable across syncs
            // When two shapes hash to the same id, the first one wins and the later ones are
            // dropped.
            if (!seen.add(id)) continue;               // skip shapes whose id repeats
            // All elements built in one sync share the same update_time.
            String json = buildElementJson(id, shape, now);
            String prev = elementJson.get(id);
            if (prev == null) {
                elementJson.put(id, json);
                sendElement("map_element_create", json);
                created++; changed = true;
            } else if (!sameContent(prev, json)) {
                elementJson.put(id, json);
                sendElement("map_element_update", json);
                updated++; changed = true;
            }
        }
        // Deletions are collected first and applied in a second loop, because removing from
        // elementJson while iterating its keySet would throw ConcurrentModificationException.
        List<String> gone = new ArrayList<>();
        for (String id : elementJson.keySet()) if (!seen.contains(id)) gone.add(id);
        for (String id : gone) {
            elementJson.remove(id);
            sendDelete(id);
            deleted++; changed = true;
        }
        // One refresh covers the whole batch, and an unchanged sync sends no messages at all. For
        // example, going from 2 elements to 3 shapes with one of the old shapes changed sends 1
        // create, 1 update and one refresh.
        if (changed) {
            sendGroupRefresh(ATAK_GROUP_ID);
            Log.i(LOG_TAG, "ATAK layer: +" + created + " ~" + updated + " -" + deleted
                    + " → " + elementJson.size() + " elements, refresh sent");
        }
    }
}
