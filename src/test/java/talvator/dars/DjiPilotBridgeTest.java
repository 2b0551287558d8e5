/*
 * The DJI Pilot 2 bridge over loopback, with the tests acting as the controller app: PIN pairing
 * over HTTP, device_osd and map elements over the WebSocket, and the controller's MQTT session
 * whose OSD puts the own aircraft on the map and hides its Remote ID twin.
 */
package talvator.dars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.q;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import talvator.stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class DjiPilotBridgeTest {

    /**
     * This must equal the dji_pin preference. After five wrong tries, /pair refuses even this one.
     */
    private static final String PIN = "123456";
    /**
     * A single value serves as the HTTP and WebSocket token, as the MQTT password, and as what
     * /pair hands back.
     */
    private static final String SECRET = "0123456789abcdef0123456789abcdef";
    /**
     * The aircraft serial appears in the OSD topic and in the Remote ID Basic ID message, which is
     * how the tracker links the two.
     */
    private static final String SERIAL = "1581F5FKD229400F";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DarsSettingsStore store = DarsSettingsStore.getInstance();
    private final HttpClient http = HttpClient.newHttpClient();
    private int port;
    private MapView mapView;

    @Before
    public void startBridge() throws Exception {
        AndroidKeyStoreStandIn.install();
        port = freePorts();
        mapView = new MapView(context);
        // commit() writes the bridge's settings synchronously, so they are stored before
        // store.start reads the context.
        PluginPrefs.getPrefs(context).edit()
                .putBoolean("dji_enabled", true)
                .putBoolean("dji_same_device", true)
                .putBoolean("dji_pin_required", true)
                .putString("dji_port", String.valueOf(port))
                .putString("dji_pin", PIN)
                .putString("dji_secret", SECRET)
                .putString("dji_app_id", "1").putString("dji_app_key", "k").putString("dji_app_license", "l")
                .commit();
        // The {rc_sn} placeholder is kept as is; /pair returns this exact string as live_url.
        DarsSettingsStore.saveLiveUrl(context, "rtmp://localhost/live/{rc_sn}");
        store.start(context);
        // If start fails, the start error becomes the assertion message.
        assertTrue(store.getStartError(), store.isRunning());
    }

    @After
    public void stopBridge() {
        // The listener is cleared first so that a tracker set by the MQTT test does not carry over
        // into the next test.
        store.setOsdListener(null);
        store.stop();
    }

    @Test
    public void rightPinPairsWrongOnesAreRefusedThenLockedOut() throws Exception {
        assertTrue(get("/pilot-login", null).body().contains("/pair"));

        HttpResponse<String> paired = get("/pair?pin=" + PIN, null);
        assertEquals(200, paired.statusCode());
        JSONObject data = new JSONObject(paired.body()).getJSONObject("data");
        assertEquals(SECRET, data.getString("token"));
        assertEquals("dars", data.getString("mqtt_user"));
        assertEquals(SECRET, data.getString("mqtt_pass"));
        // The MQTT port given to the paired app is base + 2, the port the MQTT test connects to.
        assertEquals(port + 2, data.getInt("mqtt_port"));
        assertEquals("rtmp://localhost/live/{rc_sn}", data.getString("live_url"));

        // The page reports its outcome through /live and its steps through /log.
        assertEquals(401, get("/live?rc=RC1&s=0&m=connected", null).statusCode());
        get("/live?rc=RC1&s=0&m=connected&d=127.0.0.1", SECRET);
        get("/log?m=thing%20connect%3A%20ok", SECRET);
        // Only one status exists: the tokenless call was refused with 401 and recorded nothing.
        DarsSettingsStore.StatusEntry status = store.getStatuses().iterator().next();
        assertEquals("RC1", status.key);
        assertEquals("connected", status.message);
        // The query is URL-decoded: %20 and %3A turn "thing%20connect%3A%20ok" into "thing
        // connect: ok".
        assertEquals("thing connect: ok", store.getLastPayload());

        // Five wrong PINs each get 403. The sixth try is refused with 429 and a positive
        // retry_after, even though its PIN is right.
        for (int i = 0; i < 5; i++) assertEquals(403, get("/pair?pin=000000", null).statusCode());
        HttpResponse<String> locked = get("/pair?pin=" + PIN, null);
        assertEquals(429, locked.statusCode());
        assertTrue(new JSONObject(locked.body()).getInt("retry_after") > 0);
    }

    @Test
    public void webSocketWithTokenGetsDeviceOsdAndWithoutIsRefused() throws Exception {
        // The aircraft is reported before any socket exists, so the device_osd awaited below shows
        // that a newly connected client is sent the aircraft already known.
        store.reportAircraftWithKind("DRONE-" + SERIAL, "Drone", 52.52, 13.405, 150, 100, 90, 10,
                false, 0xFFFFC107, 0);
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The token goes in the query string, not in a header.
        WebSocket ws = openWebSocket(SECRET, messages);
        String osd = awaitMessage(messages, "device_osd");
        assertTrue(osd.contains("\"sn\":\"DRONE-" + SERIAL + "\""));
        // Latitude is written with seven decimals, so 52.52 appears as 52.5200000.
        assertTrue(osd.contains("\"latitude\":52.5200000"));
        ws.abort();

        try {
            openWebSocket(null, messages);
            // This line is reached only if the handshake succeeded without a token.
            throw new AssertionError("connected without a token");
        } catch (CompletionException e) {
            // join() wraps the refused handshake in a CompletionException; its cause carries the
            // HTTP response with status 401.
            assertEquals(401, ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode());
        }
    }

    @Test
    public void mapElementCreatedUpdatedAndDeletedReachesTheWebSocket() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket ws = openWebSocket(SECRET, messages);
        // The coordinates in the body follow GeoJSON's longitude, latitude order: 13.4 then 52.5.
        String group = "/map/api/v1/workspaces/ws/element-groups/" + GaldeTixLayer.DEFAULT_GROUP_ID + "/elements";
        String body = "{\"name\":\"LZ\",\"resource\":{\"type\":0,\"content\":{\"type\":\"Feature\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}}}}";
        String id = new JSONObject(send("POST", group, body)).getJSONObject("data").getString("id");
        assertTrue(awaitMessage(messages, "map_element_create").contains(id));

        send("PUT", "/map/api/v1/workspaces/ws/elements/" + id, "{\"name\":\"LZ 2\"}");
        assertTrue(awaitMessage(messages, "map_element_update").contains("\"name\":\"LZ 2\""));

        send("DELETE", "/map/api/v1/workspaces/ws/elements/" + id, "");
        assertTrue(awaitMessage(messages, "map_element_delete").contains(id));
        // Deleting the same element a second time returns a nonzero code in the JSON body.
        assertTrue(new JSONObject(send("DELETE", "/map/api/v1/workspaces/ws/elements/" + id, ""))
                .getInt("code") != 0);
        ws.abort();
    }

    @Test
    public void mqttControllerOsdPutsOwnAircraftOnTheMapAndHidesItsRemoteIdTwin() throws Exception {
        q group = new q("Remote ID");
        mapView.getRootGroup().a(group);
        DjiOwnAircraftTracker tracker = new DjiOwnAircraftTracker(mapView, group, context);
        // The tracker receives the OSD that arrives over MQTT.
        store.setOsdListener(tracker);

        try (Socket refused = new Socket("127.0.0.1", port + 2)) {
            DataInputStream in = mqttConnect(refused, "wrong");
            // A wrong password gets CONNACK return code 0x04, and the broker then closes the
            // socket, so the next read returns -1.
            assertEquals(0x04, readConnack(in));
            assertEquals(-1, in.read());
        }

        try (Socket rc = new Socket("127.0.0.1", port + 2)) {
            DataInputStream in = mqttConnect(rc, SECRET);
            assertEquals(0x00, readConnack(in));
            // A PINGREQ (0xC0, length 0) must be answered with a PINGRESP (0xD0, length 0) before
            // the publish.
            rc.getOutputStream().write(new byte[]{(byte) 0xC0, 0x00});
            assertEquals(0xD0, in.read());
            assertEquals(0x00, in.read());

            mqttPublish(rc.getOutputStream(), "thing/product/" + SERIAL + "/osd",
                    "{\"data\":{\"latitude\":52.52,\"longitude\":13.405,\"height\":150,"
                            + "\"elevation\":100,\"attitude_head\":90,\"horizontal_speed\":10,"
                            + "\"39-0-7\":{\"gimbal_yaw\":30,\"gimbal_pitch\":-10}}}");
            am marker = null;
            // This polls for up to five seconds, running posted main-looper work every 20 ms until
            // the marker with uid "dji-" + SERIAL is in the group.
            for (long end = System.currentTimeMillis() + 5000; marker == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                for (am item : group.j()) if (item.getUID().equals("dji-" + SERIAL)) marker = item;
            }
            assertNotNull(marker);
            // The own aircraft is marked friendly, so its type begins "a-f-".
            assertTrue(marker.getType().startsWith("a-f-"));
            assertNotNull(mapView.a("dji-" + SERIAL + "-fov"));
        }

        // The listener does nothing; only the sink's aircraft map is used.
        ScanResultSink sink = new ScanResultSink(new ScanResultSink.Listener() {
            @Override public void onAircraftDetected(AircraftObject aircraft) { }
            @Override public void onAircraftUpdated(AircraftObject aircraft) { }
        });
        // The Basic ID carries the same SERIAL, arriving over BLE from MAC 0A:1B:2C:3D:4E:5F. The
        // map key 0x0A1B2C3D4E5FL is that MAC as a number.
        sink.onScanResult(RidTestMessages.prefix(new byte[]{0}, RidTestMessages.basicId(SERIAL)),
                "0A:1B:2C:3D:4E:5F", 0x0A1B2C3D4E5FL, -60, 0L, new IdentityFieldBuilder(), "BLE");
        // Because that serial is the own aircraft's, the tracker reports the Remote ID entry as a
        // duplicate to hide.
        assertTrue(tracker.shouldHideDuplicate(sink.getAircraftMap().get(0x0A1B2C3D4E5FL)));

        // Shutdown takes the own aircraft and its camera cone off the map.
        tracker.shutdown();
        assertNull(mapView.a("dji-" + SERIAL));
        assertNull(mapView.a("dji-" + SERIAL + "-fov"));
    }

    // ── the controller app's side ────────────────────────────────────────────

    /** A base port whose next two ports are free as well. */
    static int freePorts() throws Exception {
        // The loop asks the OS for an ephemeral port and releases it, then tries to bind it and
        // the next two together. If any bind fails, it starts over.
        while (true) {
            int base;
            try (ServerSocket s = new ServerSocket(0)) {
                base = s.getLocalPort();
            }
            // A base above 65533 would push base + 2 beyond 65535; 65534 + 2, for example, gives
            // 65536.
            if (base > 65533) continue;
            try (ServerSocket a = new ServerSocket(base); ServerSocket b = new ServerSocket(base + 1);
                 ServerSocket c = new ServerSocket(base + 2)) {
                return base;
            } catch (Exception busy) {
                // try another
            }
        }
    }

    private HttpResponse<String> get(String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (token != null) request.header("x-auth-token", token);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String send(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("x-auth-token", SECRET)
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    private WebSocket openWebSocket(String token, BlockingQueue<String> messages) {
        String query = token != null ? "?x-auth-token=" + token : "";
        return http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + (port + 1) + "/" + query),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
                        messages.add(text.toString());
                        // A java.net.http WebSocket delivers the next message only after request,
                        // so without this call the queue would stop after the first message.
                        ws.request(1);
                        // Returning null lets the client reuse the text as soon as onText returns.
                        return null;
                    }
                }).join();
    }

    static String awaitMessage(BlockingQueue<String> messages, String bizCode) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            String m = messages.poll(100, TimeUnit.MILLISECONDS);
            // Messages with another biz_code are dropped until one matches or the five seconds run
            // out.
            if (m != null && m.contains("\"biz_code\":\"" + bizCode + "\"")) return m;
        }
        throw new AssertionError("no " + bizCode);
    }

    private static DataInputStream mqttConnect(Socket socket, String password) throws Exception {
        socket.setSoTimeout(5000);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        mqttString(body, "MQTT");
        // The last two bytes, 0 and 60, are a big-endian keep-alive of 60 seconds.
        body.write(new byte[]{4, (byte) 0xC2, 0, 60});  // 3.1.1, user + password + clean session
        mqttString(body, "rc-client");
        // The user name matches the mqtt_user that /pair reports, and the password is what the
        // broker checks.
        mqttString(body, "dars");
        mqttString(body, password);
        mqttPacket(socket.getOutputStream(), 0x10, body.toByteArray());
        return new DataInputStream(socket.getInputStream());
    }

    /** Reads a CONNACK and returns its return code. */
    private static int readConnack(DataInputStream in) throws Exception {
        // The CONNACK header is 0x20 with remaining length 2, followed by a session-present flag
        // that is expected to be 0 after a clean-session connect.
        assertEquals(0x20, in.read());
        assertEquals(0x02, in.read());
        assertEquals(0x00, in.read());
        return in.read();
    }

    private static void mqttPublish(OutputStream out, String topic, String payload) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        mqttString(body, topic);
        body.write(payload.getBytes(StandardCharsets.UTF_8));
        // 0x30 is a QoS 0 PUBLISH, which has no packet identifier, so the payload follows straight
        // after the topic.
        mqttPacket(out, 0x30, body.toByteArray());
    }

    private static void mqttString(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length is a two-byte big-endian prefix; write(int) keeps only the low 8 bits of each
        // value.
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    private static void mqttPacket(OutputStream out, int header, byte[] body) throws Exception {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(header);
        int length = body.length;
        // The remaining length is written seven bits per byte, low bits first, with 0x80 set on
        // every byte but the last. For example, 200 is written as 0xC8 (72 | 0x80) followed by
        // 0x01.
        do {
            int digit = length % 128;
            length /= 128;
            packet.write(length > 0 ? digit | 0x80 : digit);
        } while (length > 0);
        packet.write(body);
        out.write(packet.toByteArray());
        out.flush();
    }
}
