/*
 * Runs a local pairing and telemetry service for a drone controller app, as one shared instance
 * whose settings come from shared preferences. start loads those settings, then starts an MQTT
 * broker, a WebSocket server and an HTTP server on the HTTP port and the two ports after it.
 * Aircraft reported through updateAircraft and its wrappers are kept in a concurrent map; a
 * background thread broadcasts each one as OSD JSON every second and drops entries not updated for
 * 20 s, announcing changes as device_online and device_offline. The controller pairs through
 * authenticate, which can demand a six-digit PIN with lockout, and gets back the ports, app
 * credentials, a shared secret and live-stream settings. Reports are ignored until start has
 * succeeded, and stop clears all aircraft and topology state.
 */
package talvator.dars;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DarsSettingsStore {

    private static final String TAG = "DjiPilotServer";

    /**
     * Returned by getLoginUrl in place of a URL when no site-local IPv4 address is found.
     */
    public static final String NO_WIFI_MESSAGE =
            "No Wi-Fi address — join a Wi-Fi network or turn on this device's hotspot";

    /**
     * With this default the HTTP server uses 8780, the WebSocket server 8781 and the MQTT broker
     * 8782.
     */
    public static final int DEFAULT_PORT = 8780;

    // Suffix of the pilot entry that accompanies an aircraft SN.
    public static final String OP_SUFFIX = "-OP";

    // Placeholders allowed inside a live stream URL.
    public static final String RC_SN_PLACEHOLDER = "{rc_sn}";
    public static final String DRONE_SN_PLACEHOLDER = "{drone_sn}";
    public static final String LABEL_PLACEHOLDER = "{label}";

    /**
     * Sent as the workspace field of every pairing response and returned by getWorkspaceId; it is
     * the same for every install.
     */
    private static final String WORKSPACE_ID = "00000000-0000-4000-8000-000000000001";
    /**
     * MQTT user name passed to the broker and returned as mqtt_user on pairing; the matching
     * password is the shared secret.
     */
    private static final String USER_NAME = "dars";

    // Icon version, sent as the v= parameter of the icon URL.
    private static final int ICON_VERSION = 2;
    private static final long PUSH_INTERVAL_MS = 1000;
    /**
     * pruneStale runs once per push cycle, so an aircraft is dropped between 20 and about 21
     * seconds after its last update.
     */
    private static final long STALE_MS = 20000;
    /**
     * The failure counter goes back to zero after each lockout and after a successful pairing.
     */
    private static final int MAX_PIN_ATTEMPTS = 5;

    /**
     * Created eagerly; the static save and setter methods write straight into this instance's
     * fields.
     */
    private static final DarsSettingsStore INSTANCE = new DarsSettingsStore();

    /**
     * The server fields are set in start and nulled in stop; code outside the lock copies them
     * into a local first so a concurrent stop cannot null them mid-use.
     */
    private MqttBroker mqttServer;
    private DjiWebSocketServer wsServer;
    private PilotHttpServer httpServer;
    private Thread pushThread;

    /**
     * Read once into a local in handleOsd, so a listener swap between calls is harmless.
     */
    private volatile OsdListener osdListener;
    // Aircraft SN -> controller SN, from update_topo.
    private final Map<String, String> subDeviceGateways =
            new ConcurrentHashMap<>();
    // Controller/gateway SNs seen in update_topo.
    private final Set<String> topoGateways =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set true only after all three servers have started, and cleared first in stop; the push loop
     * and updateAircraft both check it.
     */
    private volatile boolean running;
    /**
     * Keyed by SN; a pilot entry uses the aircraft SN plus OP_SUFFIX.
     */
    private final Map<String, AircraftEntry> aircraft = new ConcurrentHashMap<>();
    private final GaldeTixLayer routes = new GaldeTixLayer(this);
    /**
     * Last known display host; resolveHost overwrites it whenever a LAN address is found.
     */
    private volatile String host = "127.0.0.1";
    private volatile boolean liveAutostart;
    // HTTP port — defaults to DEFAULT_PORT; the WebSocket and MQTT servers use
    // port+1 and port+2.
    private volatile int httpPort = DEFAULT_PORT;
    /**
     * Set when an update_topo is accepted; cleared by start, stop and a broker disconnect that
     * leaves no client.
     */
    private volatile boolean topoSeen;

    /**
     * pinFailures, lockoutCount and lockedUntil are only changed inside synchronized methods;
     * start resets the first and last but keeps lockoutCount.
     */
    private int pinFailures;
    private int lockoutCount;
    private long lockedUntil;

    /**
     * Cached copies of preference values, refreshed by each start; they stay empty until then, so
     * pairing before start hands out empty fields.
     */
    private volatile String appId = "";
    private volatile String appKey = "";
    private volatile String appLicense = "";
    private volatile String liveUrl = "";
    private volatile String liveMap = "";
    private volatile String secret = "";
    private volatile String pin = "";
    /**
     * Null after a clean start; set for missing app credentials (the servers still start), a
     * failed start, or an exception in the push loop.
     */
    private volatile String startError;
    private volatile String lastPayload = "";
    private volatile boolean pinRequired;
    // False in same-device mode, where the servers listen on loopback only.
    private static volatile boolean networkMode;
    /**
     * Last result per service, cleared on each start, whenever the live URL is saved, and
     * wholesale once it holds more than 32 keys.
     */
    private final Map<String, StatusEntry> statuses = new ConcurrentHashMap<>();
    /**
     * Controller SNs that sent update_topo; an SN is removed when its MQTT client disconnects.
     */
    private final Set<String> connectedGateways =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    // Topics Pilot 2 has published; each one is logged the first time.
    private final Set<String> publishedTopics =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * code stays -1 until recordStatus first runs for the key; detail keeps its last non-empty
     * value.
     */
    public static final class StatusEntry {
        public final String key;
        public volatile int code = -1;
        public volatile String message = "";
        public volatile String detail = "";
        public volatile long updatedAt;

        StatusEntry(String key) {
            this.key = key;
        }
    }

    private DarsSettingsStore() {}

    public static DarsSettingsStore getInstance() {
        return INSTANCE;
    }

    /**
     * When false, start returns without starting anything.
     */
    public static boolean isEnabled(Context ctx) {
        return PluginPrefs.getPrefs(ctx)
                .getBoolean("dji_enabled", false);
    }

    public static boolean isSameDevice(Context ctx) {
        return PluginPrefs.getPrefs(ctx)
                .getBoolean("dji_same_device", false);
    }

    public static boolean isPinRequired(Context ctx) {
        return PluginPrefs.getPrefs(ctx)
                .getBoolean("dji_pin_required", false);
    }

    public static boolean isLiveAutostart(Context ctx) {
        return PluginPrefs.getPrefs(ctx)
                .getBoolean("dji_live_autostart", false);
    }

    /**
     * Example: "9000" gives 9000, while "80", "65534" or "abc" give 8780 because the range test or
     * the parse fails; the upper bound keeps port+2 at or below 65535.
     */
    public static int getHttpPort(Context ctx) {
        try {
            String raw = PluginPrefs.getPrefs(ctx)
                    .getString("dji_port", String.valueOf(DEFAULT_PORT)).trim();
            int port = Integer.parseInt(raw);
            // Leave room for the sibling servers on port+1 and port+2.
            if (port >= 1024 && port <= 65533) return port;
        } catch (Exception ignored) {
        }
        return DEFAULT_PORT;
    }

    public static String getLoginUrl(Context ctx) {
        String address = isSameDevice(ctx) ? "127.0.0.1" : findLanAddress();
        if (address == null) return NO_WIFI_MESSAGE;
        return "http://" + address + ":" + getHttpPort(ctx) + "/pilot-login";
    }

    /**
     * The URL is stored encrypted and not validated here; the running instance picks it up at
     * once, and the recorded statuses are cleared with it.
     */
    public static void saveLiveUrl(Context ctx, String url) {
        String cleaned = url == null ? "" : url.trim();
        PluginPrefs.getPrefs(ctx).edit()
                .putString("dji_live_url_enc",
                        DjiSecretCipher.encrypt(cleaned))
                .apply();
        INSTANCE.liveUrl = cleaned;
        INSTANCE.statuses.clear();
    }

    /**
     * Unlike saveLiveUrl this leaves statuses alone; the map text is only parsed later, by
     * buildLiveMapJson on each pairing.
     */
    public static void saveLiveMap(Context ctx, String map) {
        String cleaned = map == null ? "" : map.trim();
        PluginPrefs.getPrefs(ctx).edit()
                .putString("dji_live_map_enc",
                        DjiSecretCipher.encrypt(cleaned))
                .apply();
        INSTANCE.liveMap = cleaned;
    }

    /**
     * Returns whatever the cipher yields for the stored value; nothing stored means the empty
     * default is decrypted.
     */
    public static String getLiveUrl(Context ctx) {
        return DjiSecretCipher.decrypt(PluginPrefs.getPrefs(ctx)
                .getString("dji_live_url_enc", ""));
    }

    public static String getLiveMap(Context ctx) {
        return DjiSecretCipher.decrypt(PluginPrefs.getPrefs(ctx)
                .getString("dji_live_map_enc", ""));
    }

    // An rtmp:// or rtmps:// URL whose only braces are the {rc_sn},
    // {drone_sn} and {label} placeholders.
    public static boolean isValidLiveUrl(String raw) {
        if (raw == null) return false;
        return raw.matches("(?i)rtmps?://[^\\s/{}]+/\\S+")
                && raw.replace("{rc_sn}", "").replace("{drone_sn}", "")
                .replace("{label}", "").matches("[^{}]*");
    }

    /**
     * Each non-blank line not starting with # holds SERIAL, then '=' or whitespace, then a URL.
     * The first bad line returns null and writes its 1-based number into error[0]; a repeated
     * serial overwrites the earlier URL but keeps its first position in the LinkedHashMap.
     */
    public static Map<String, String> parseLiveMap(String raw, String[] error) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        String[] lines = raw.split("\\r?\\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s*[=\\s]\\s*", 2);
            // Upper-cased before the check, so "ab1234" becomes the key "AB1234"; serials must be
            // 6 to 32 letters or digits.
            String serial = parts[0].trim().toUpperCase(Locale.US);
            if (parts.length < 2 || !serial.matches("[A-Z0-9]{6,32}")
                    || !isValidLiveUrl(parts[1].trim())) {
                if (error != null) error[0] = "Line " + (i + 1)
                        + ": use SERIAL rtmp://server/app/key";
                return null;
            }
            map.put(serial, parts[1].trim());
        }
        return map;
    }

    public static boolean isSecureStoreReady() {
        return DjiSecretCipher.isSupported();
    }

    /**
     * Changes only the running value; the next pairing response reports it, and start reloads it
     * from preferences.
     */
    public static void setLiveAutostart(boolean enabled) {
        INSTANCE.liveAutostart = enabled;
    }

    public static String getPin(Context ctx) {
        // apply updates the in-memory preferences at once, so the read below sees a newly
        // generated PIN.
        ensureCredentials(ctx);
        return PluginPrefs.getPrefs(ctx).getString("dji_pin", "");
    }

    /** Generates a new PIN and secret, then restarts the servers. */
    public void resetPin(Context ctx) {
        // Both the PIN and the secret are replaced, so a controller paired earlier no longer
        // matches the token or MQTT password once restart reloads them.
        SecureRandom random = new SecureRandom();
        PluginPrefs.getPrefs(ctx).edit()
                .putString("dji_pin",
                        String.format(Locale.US, "%06d", random.nextInt(1_000_000)))
                .putString("dji_secret", randomHex(random, 16))
                .apply();
        // restart only brings the servers back up when the feature is enabled.
        restart(ctx);
    }

    /**
     * Shares the instance lock with start and stop, so no other start or stop can run between the
     * two steps.
     */
    public synchronized void restart(Context ctx) {
        stop();
        start(ctx);
    }

    // A pin and the shared secret are kept together: the pin is what the
    // controller sends to pair, the secret doubles as the token and MQTT
    // password handed out on pairing.
    private static void ensureCredentials(Context ctx) {
        // A 6-character PIN and a 32-character secret (16 random bytes as hex) count as present;
        // if either is wrong, both are regenerated together.
        SharedPreferences p = PluginPrefs.getPrefs(ctx);
        boolean hasPin = p.getString("dji_pin", "").length() == 6;
        boolean hasSecret = p.getString("dji_secret", "").length() == 32;
        if (hasPin && hasSecret) return;
        SecureRandom random = new SecureRandom();
        p.edit()
                .putString("dji_pin",
                        String.format(Locale.US, "%06d", random.nextInt(1_000_000)))
                .putString("dji_secret", randomHex(random, 16))
                .apply();
    }

    /**
     * OK carries the credentials, DENIED a 403 body for a missing or wrong PIN, LOCKED a 429 body
     * with retry_after during lockout.
     */
    enum AuthStatus { OK, DENIED, LOCKED }

    static final class AuthResult {
        final AuthStatus status;
        final String body;

        AuthResult(AuthStatus status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Fields are volatile because reporting threads write them while the push thread and
     * buildDeviceList read them. iconSeed is final: a report with a different seed replaces the
     * whole entry.
     */
    static final class AircraftEntry {
        final String sn;
        // Display name; starts as the SN and follows later updates.
        volatile String callsign;
        final int iconSeed;
        volatile int color;
        // Icon flags, sent as the f= parameter when non-zero.
        volatile int flags;
        volatile double latitude;
        volatile double longitude;
        volatile double elevation;
        volatile double height;
        volatile double heading;
        volatile double speed;
        volatile long lastSeen;

        AircraftEntry(String sn, int iconSeed) {
            this.sn = sn;
            this.callsign = sn;
            this.iconSeed = iconSeed;
        }
    }

    // Bind addresses: loopback in same-device mode, all interfaces otherwise.
    private static final String BIND_LOOPBACK = "127.0.0.1";
    private static final String BIND_NETWORK = "0.0.0.0";

    /**
     * Does nothing when already running or disabled. It reloads every setting, resets session
     * state, then starts MQTT, WebSocket and HTTP in that order; any exception records startError
     * and calls stop to close whatever had already started.
     */
    public synchronized void start(Context ctx) {
        if (running || !isEnabled(ctx)) return;
        ensureCredentials(ctx);
        SharedPreferences p = PluginPrefs.getPrefs(ctx);
        appId = p.getString("dji_app_id", "").trim();
        appKey = p.getString("dji_app_key", "").trim();
        appLicense = p.getString("dji_app_license", "").trim();
        liveUrl = getLiveUrl(ctx);
        liveMap = getLiveMap(ctx);
        liveAutostart = isLiveAutostart(ctx);
        statuses.clear();
        pin = p.getString("dji_pin", "");
        pinRequired = isPinRequired(ctx);
        secret = p.getString("dji_secret", "");
        httpPort = getHttpPort(ctx);
        boolean sameDevice = isSameDevice(ctx);
        // Stored statically so the static isAllowedAddress and isLocalHost see the current mode.
        networkMode = !sameDevice;
        String bind = sameDevice ? BIND_LOOPBACK : BIND_NETWORK;
        // Display host: loopback for the RC case; otherwise the LAN address
        // (falling back to the wildcard if it can't be read).
        String lan = sameDevice ? null : findLanAddress();
        host = sameDevice ? BIND_LOOPBACK : (lan != null ? lan : BIND_NETWORK);
        startError = null;
        topoSeen = false;
        pinFailures = 0;
        lockedUntil = 0;

        // Missing app credentials are only recorded; the servers start regardless.
        if (appId.isEmpty() || appKey.isEmpty() || appLicense.isEmpty()) {
            startError = "DJI App ID / Key / Licence not set";
        }

        try {
            // Read before any socket is opened, so a missing asset fails the start without binding
            // ports.
            String loginHtml = readAsset(ctx, "dji/pilot_login.html");

            // The broker listens on port+2 and is given USER_NAME and the secret as its account.
            mqttServer = new MqttBroker(InetAddress.getByName(bind), httpPort + 2,
                    USER_NAME, secret, new MqttBroker.BrokerListener() {
                        @Override
                        public void onClientConnected(String clientId) {
                            Log.i(TAG, "RC connected: " + clientId);
                        }

                        @Override
                        public void onClientDisconnected(String clientId, int clientsRemaining) {
                            // The last client leaving also forgets every gateway and the topology flag.
                            if (clientId != null) connectedGateways.remove(clientId);
                            // None left: forget the topology and every gateway.
                            if (clientsRemaining == 0) {
                                topoSeen = false;
                                connectedGateways.clear();
                            }
                        }

                        @Override
                        public void onPublish(String topic, String payload) {
                            onMqttMessage(topic, payload);
                        }
                    });
            mqttServer.start();

            // WebSocket on port+1; HTTP on the base port below.
            wsServer = new DjiWebSocketServer(this, bind, httpPort + 1);
            wsServer.start(5000, true);

            httpServer = new PilotHttpServer(this, bind, httpPort, loginHtml);
            httpServer.start(5000, true);

            // Set before the push thread starts, otherwise its loop would exit at once.
            running = true;
            startPushThread();
            Log.i(TAG, "DJI platform up — http://" + host + ":" + httpPort
                    + "/pilot-login"
                    + (sameDevice ? " (RC mode, loopback only)" : " (network mode)")
                    + (pinRequired ? ", PIN required" : ", no PIN"));
        } catch (Exception e) {
            startError = "start failed: " + e.getMessage();
            Log.w(TAG, "start failed", e);
            stop();
        }
    }

    // Pushes OSD for every aircraft once a second while WebSocket clients are
    // connected, dropping aircraft that have gone stale.
    private void startPushThread() {
        pushThread = new Thread(() -> {
            while (running) {
                try {
                    pruneStale();
                    // Copied per cycle because stop may null the field while the loop is running.
                    DjiWebSocketServer ws = wsServer;
                    if (ws != null && ws.getConnectionCount() > 0) {
                        for (AircraftEntry entry : aircraft.values()) {
                            ws.broadcast(buildOsdJson(entry));
                        }
                    }
                    Thread.sleep(PUSH_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // stop interrupts the thread, which ends the loop; any other exception is
                    // stored in startError and the loop carries on.
                    break;
                } catch (Exception e) {
                    startError = e.getMessage();
                }
            }
        }, "dji-tsa-push");
        // Daemon, so a push thread left running does not keep the process alive.
        pushThread.setDaemon(true);
        pushThread.start();
    }

    /**
     * Removing during iteration is allowed by ConcurrentHashMap; however many entries go, only one
     * device_offline is sent.
     */
    private void pruneStale() {
        long now = System.currentTimeMillis();
        boolean removed = false;
        for (Map.Entry<String, AircraftEntry> entry : aircraft.entrySet()) {
            if (now - entry.getValue().lastSeen > STALE_MS) {
                aircraft.remove(entry.getKey());
                removed = true;
            }
        }
        if (removed) sendDeviceOffline();
    }

    private String buildOsdJson(AircraftEntry entry) {
        // Locale.US keeps '.' as the decimal mark. Example: latitude 51.5 and height 120 print as
        // 51.5000000 and 120.0; vertical_speed is always 0.
        return String.format(Locale.US,
                "{\"biz_code\":\"device_osd\",\"version\":\"1.0\",\"timestamp\":%d,"
                        + "\"data\":{\"sn\":%s,\"host\":{\"latitude\":%.7f,\"longitude\":%.7f,"
                        + "\"height\":%.1f,\"attitude_head\":%.1f,\"elevation\":%.1f,"
                        + "\"horizontal_speed\":%.1f,\"vertical_speed\":0}}}",
                System.currentTimeMillis(), jsonQuote(entry.sn), entry.latitude, entry.longitude,
                entry.height, entry.heading, entry.elevation, entry.speed);
    }

    // Host handed to Pilot 2: loopback in RC mode, otherwise the current LAN
    // address, or the last known host when none is found.
    private String resolveHost() {
        // The field is updated so later calls fall back to the most recent LAN address seen.
        if (!networkMode) return "127.0.0.1";
        String lan = findLanAddress();
        if (lan != null) host = lan;
        return host;
    }

    // Loopback always; site- and link-local addresses only in network mode.
    static boolean isAllowedAddress(InetAddress address) {
        if (address == null) return false;
        return address.isLoopbackAddress()
                || (networkMode && (address.isSiteLocalAddress()
                || address.isLinkLocalAddress()));
    }

    /**
     * Also safe when nothing is running. running is cleared first so the push loop and
     * updateAircraft stop; server errors on shutdown are ignored, and references are nulled so
     * start builds fresh servers. Credentials and statuses are kept.
     */
    public synchronized void stop() {
        running = false;
        if (pushThread != null) {
            pushThread.interrupt();
            pushThread = null;
        }
        if (httpServer != null) {
            try { httpServer.stop(); } catch (Exception ignored) { }
            httpServer = null;
        }
        if (wsServer != null) {
            try {
                wsServer.shutdown();
                wsServer.stop();
            } catch (Exception ignored) { }
            wsServer = null;
        }
        if (mqttServer != null) {
            mqttServer.stop();
            mqttServer = null;
        }
        aircraft.clear();
        subDeviceGateways.clear();
        topoGateways.clear();
        topoSeen = false;
        connectedGateways.clear();
    }

    public boolean isRunning() {
        return running;
    }

    public GaldeTixLayer getRoutes() {
        return routes;
    }

    public void updateAircraft(String sn, String name, double lat, double lon, double elevation,
                               double height, double heading, double speed, int iconSeed,
                               int color) {
        // Kind 0 means no icon flags.
        updateAircraft(sn, name, lat, lon, elevation, height, heading, speed, iconSeed, color, 0);
    }

    // A new entry or a changed name, colour or kind announces device_online.
    public void updateAircraft(String sn, String name, double lat, double lon, double elevation,
                               double height, double heading, double speed, int iconSeed,
                               int color, int kind) {
        // A 0,0 position is treated as no fix and ignored, like every report while stopped.
        if (!running || (lat == 0.0 && lon == 0.0)) return;
        AircraftEntry e = aircraft.get(sn);
        boolean newDevice = e == null || e.iconSeed != iconSeed;
        if (newDevice) {
            // A new SN or icon seed starts a fresh entry.
            e = new AircraftEntry(sn, iconSeed);
            aircraft.put(sn, e);
        }
        // Compared before the fields are overwritten; a null name keeps the old callsign and does
        // not count as a change.
        boolean visual = (name != null && !name.equals(e.callsign))
                || e.color != color || e.flags != kind;
        if (name != null) {
            e.callsign = name;
        }
        e.color = color;
        e.flags = kind;
        e.latitude = lat;
        e.longitude = lon;
        e.elevation = finite(elevation);
        e.height = finite(height);
        // Out-of-range values become 0. Example: heading -5 gives 0, and speed 300 gives 0.
        e.heading = (heading >= 0 && heading <= 360) ? heading : 0;
        e.speed = (speed < 0 || speed > 254) ? 0 : speed;
        e.lastSeen = System.currentTimeMillis();
        // Position-only updates send nothing here; the push thread carries them.
        if (newDevice || visual) sendDeviceOnline();
    }

    // The boolean becomes icon seed 1 (true) or 0 (false).
    public void reportDrone(String key, String displayName, double lat, double lon,
                            double altitude, double agl, double heading, double speed,
                            boolean emergency, int argb) {
        // With this mapping a pilot report (true) and an aircraft report (false) for the same key
        // replace each other's entry, since the seed differs.
        updateAircraft(key, displayName, lat, lon, altitude, agl, heading, speed,
                emergency ? 1 : 0, argb);
    }

    public void reportAircraftWithKind(String sn, String name, double lat, double lon,
                                       double elevation, double height, double heading,
                                       double speed, boolean planned, int color, int kind) {
        // planned maps to icon seed 1, otherwise 0; kind becomes the icon flags.
        updateAircraft(sn, name, lat, lon, elevation, height, heading, speed,
                planned ? 1 : 0, color, kind);
    }

    /**
     * Silently drops the payload when no WebSocket server exists.
     */
    void sendWs(String payload) {
        DjiWebSocketServer ws = wsServer;
        if (ws != null) {
            ws.broadcast(payload);
        }
    }

    public int getWsClientCount() {
        DjiWebSocketServer ws = wsServer;
        return ws != null ? ws.getConnectionCount() : 0;
    }

    String getWorkspaceId() {
        return WORKSPACE_ID;
    }

    public int getAircraftCount() {
        return aircraft.size();
    }

    public boolean hasLiveTarget() {
        // True when either a single live URL or a per-serial map is configured.
        return !liveUrl.isEmpty() || !liveMap.isEmpty();
    }

    boolean hasAircraft(String serialNumber) {
        return aircraft.containsKey(serialNumber);
    }

    /**
     * Removes the aircraft and its pilot entry; one device_offline is sent even if both existed.
     */
    public void removeAircraftIfPresent(String serialNumber) {
        boolean removed = aircraft.remove(serialNumber) != null;
        removed |= aircraft.remove(serialNumber + OP_SUFFIX) != null;
        if (removed) sendDeviceOffline();
    }

    /**
     * A null or empty service is stored under "?". A new key arriving while more than 32 are held
     * clears the table first, so old services can vanish.
     */
    void recordStatus(String service, int code, String message, String detail) {
        String key = service == null || service.isEmpty() ? "?" : service;
        StatusEntry entry = statuses.get(key);
        if (entry == null) {
            if (statuses.size() > 32) statuses.clear();
            entry = new StatusEntry(key);
            statuses.put(key, entry);
        }
        entry.code = code;
        entry.message = message == null ? "" : message;
        if (detail != null && !detail.isEmpty()) entry.detail = detail;
        entry.updatedAt = System.currentTimeMillis();
    }

    public void forgetAircraft(String serialNumber) {
        // Unlike removeAircraftIfPresent, this leaves the matching pilot entry in place.
        if (aircraft.remove(serialNumber) != null) sendDeviceOffline();
    }

    public Collection<StatusEntry> getStatuses() {
        // A live view of the map; it reflects later updates and clears.
        return statuses.values();
    }

    /** Keeps the first 200 characters of the given text for diagnostics. */
    void setLastPayload(String json) {
        if (json == null) return;
        // Example: a 250-character payload keeps its first 200 characters.
        lastPayload = json.length() <= 200 ? json : json.substring(0, 200);
    }

    public String getLastPayload() {
        return lastPayload;
    }

    public String getStartError() {
        return startError;
    }

    public boolean isTopoSeen() {
        return topoSeen;
    }

    // True while the MQTT broker has clients and the given gateway (or, with
    // no SN, any gateway) has sent update_topo.
    public boolean isGatewayOnline(String gatewaySn) {
        // Broker clients are checked first, so stale gateway entries cannot report online once
        // every client has gone.
        MqttBroker mqtt = mqttServer;
        if (mqtt == null || mqtt.clientCount() == 0) return false;
        if (gatewaySn != null && !gatewaySn.isEmpty()) {
            return connectedGateways.contains(gatewaySn);
        }
        return !connectedGateways.isEmpty();
    }

    /**
     * onDeviceOsd gets the position for a device on its own; onGatewayOsd also gets the controller
     * SN, which may be empty.
     */
    public interface OsdListener {
        void onDeviceOsd(String sn, JSONObject data);
        void onGatewayOsd(String sn, String gatewaySn, JSONObject data);
    }

    public void setOsdListener(OsdListener listener) {
        osdListener = listener;
    }

    // OSD with a position: an SN without a known controller goes to
    // onDeviceOsd when it is a topology gateway or lacks attitude_head or
    // elevation; everything else goes to onGatewayOsd with its controller.
    private void handleOsd(String topicDeviceSn, String payload) {
        OsdListener listener = osdListener;
        // Nothing is parsed without a listener; malformed JSON or missing latitude or longitude is
        // dropped quietly.
        if (listener == null || topicDeviceSn == null || topicDeviceSn.isEmpty()) return;
        JSONObject root;
        try {
            root = new JSONObject(payload);
        } catch (Exception e) {
            return;
        }
        JSONObject data = root.optJSONObject("data");
        if (data == null || !data.has("latitude") || !data.has("longitude")) return;
        String gateway = subDeviceGateways.get(topicDeviceSn);
        // Example: SN X listed by controller R in update_topo goes to onGatewayOsd(X, R); an
        // unlisted SN with both attitude_head and elevation goes there with the payload's gateway
        // field or "".
        if (gateway == null && (topoGateways.contains(topicDeviceSn)
                || !data.has("attitude_head") || !data.has("elevation"))) {
            listener.onDeviceOsd(topicDeviceSn, data);
            return;
        }
        String gatewaySn = gateway == null
                ? root.optString("gateway", "") : gateway;
        listener.onGatewayOsd(topicDeviceSn, gatewaySn, data);
    }

    private void registerSubDevices(String gatewaySn, String payload) {
        // The gateway is recorded before parsing, so it counts as a gateway even if the payload is
        // malformed.
        topoGateways.add(gatewaySn);
        try {
            JSONObject data = new JSONObject(payload).optJSONObject("data");
            JSONArray subs = data != null ? data.optJSONArray("sub_devices") : null;
            if (subs == null) return;
            for (int i = 0; i < subs.length(); i++) {
                JSONObject sub = subs.optJSONObject(i);
                String sn = sub != null ? sub.optString("sn", "") : "";
                if (!sn.isEmpty()) {
                    // A later topology naming another controller overwrites the mapping; entries
                    // are only cleared by stop.
                    subDeviceGateways.put(sn, gatewaySn);
                    Log.i(TAG, "Pilot 2 aircraft " + sn + " on controller " + gatewaySn);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "update_topo parse failed: " + e.getMessage());
        }
    }

    // MQTT dispatch: update_topo and property/set get a reply topic echoing
    // tid/bid; OSD is handed to the listener.
    private void onMqttMessage(String topic, String payload) {
        // The set grows with each new topic and is never cleared, so each topic is logged once per
        // process.
        if (publishedTopics.add(topic)) {
            Log.i(TAG, "Pilot 2 publishes " + topic);
        }
        try {
            MqttBroker mqtt = mqttServer;
            // Recognised by a substring search of the payload, not by parsing its method field.
            if (topic.startsWith("sys/product/") && topic.endsWith("/status")
                    && payload.contains("update_topo")) {
                String rcSn = MqttBroker.extractProductId(topic);
                registerSubDevices(rcSn, payload);
                // The reply echoes tid and bid read by jsonField, or empty strings when absent,
                // and always reports result 0.
                mqtt.publish("sys/product/" + rcSn + "/status_reply",
                        String.format(Locale.US,
                                "{\"tid\":%s,\"bid\":%s,\"timestamp\":%d,"
                                        + "\"method\":\"update_topo\",\"data\":{\"result\":0}}",
                                jsonQuote(jsonField(payload, "tid")),
                                jsonQuote(jsonField(payload, "bid")),
                                System.currentTimeMillis()));
                topoSeen = true;
                if (rcSn != null) connectedGateways.add(rcSn);
                Log.i(TAG, "update_topo accepted for gateway " + rcSn);
                return;
            }
            // Answered with an empty data object; apart from tid and bid the request payload is
            // not read.
            if (topic.startsWith("thing/product/") && topic.endsWith("/property/set")) {
                String gateway = MqttBroker.extractProductId(topic);
                mqtt.publish("thing/product/" + gateway + "/property/set_reply",
                        String.format(Locale.US,
                                "{\"tid\":%s,\"bid\":%s,\"timestamp\":%d,\"data\":{}}",
                                jsonQuote(jsonField(payload, "tid")),
                                jsonQuote(jsonField(payload, "bid")),
                                System.currentTimeMillis()));
            }
            if (topic.startsWith("thing/product/") && topic.endsWith("/osd")) {
                handleOsd(MqttBroker.extractProductId(topic), payload);
            }
        } catch (Exception e) {
            Log.w(TAG, "mqtt handling failed: " + e);
        }
    }

    /**
     * An empty secret never matches, so no token is accepted before start has loaded one.
     */
    boolean matchesSecret(String token) {
        return token != null && !secret.isEmpty() && constantTimeEquals(secret, token);
    }

    // {"SERIAL":"url",...} from the live map; empty when it does not parse.
    String buildLiveMapJson() {
        // Parsed with no error array; one bad line makes the whole map "{}".
        Map<String, String> map = parseLiveMap(liveMap, null);
        if (map == null) return "{}";
        StringBuilder body = new StringBuilder("{");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (body.length() > 1) body.append(',');
            body.append(jsonQuote(entry.getKey())).append(':').append(jsonQuote(entry.getValue()));
        }
        body.append('}');
        return body.toString();
    }

    // Hands out the token and MQTT account. When a PIN is required it must
    // match; five failures lock pairing for a doubling period (1 to 15 min).
    synchronized AuthResult authenticate(String pinFromController) {
        // Example lockouts: the fifth wrong PIN locks for 60 s, later ones for 120, 240, 480, then
        // 960 s capped to 900 s; the shift stops growing at 4. Success resets both counters.
        long now = System.currentTimeMillis();
        if (now < lockedUntil) {
            // Rounds up. Example: 1500 ms remaining reports retry_after 2.
            long seconds = (lockedUntil - now + 999) / 1000;
            return new AuthResult(AuthStatus.LOCKED,
                    "{\"code\":429,\"message\":\"too many attempts\",\"retry_after\":" + seconds + "}");
        }
        // A blank PIN is denied without counting as a failed attempt.
        if (pinRequired && (pinFromController == null || pinFromController.trim().isEmpty())) {
            return new AuthResult(AuthStatus.DENIED,
                    "{\"code\":403,\"message\":\"PIN required\"}");
        }
        // An empty stored PIN denies every attempt and counts each one.
        if (pinRequired && (pinFromController == null || pin.isEmpty()
                || !constantTimeEquals(pin, pinFromController.trim()))) {
            pinFailures++;
            if (pinFailures >= MAX_PIN_ATTEMPTS) {
                pinFailures = 0;
                long backoffMs = 60_000L << Math.min(lockoutCount, 4);
                if (backoffMs > 15 * 60_000L) backoffMs = 15 * 60_000L;
                lockoutCount++;
                lockedUntil = now + backoffMs;
                Log.w(TAG, "PIN pairing locked for " + (backoffMs / 1000) + " s after repeated failures");
            }
            return new AuthResult(AuthStatus.DENIED,
                    "{\"code\":403,\"message\":\"wrong PIN\"}");
        }
        pinFailures = 0;
        lockoutCount = 0;
        StringBuilder body = new StringBuilder();
        body.append("{\"code\":0,\"data\":{");
        // Resolved now, so a LAN address change since start is reflected.
        body.append("\"host\":").append(jsonQuote(resolveHost()));
        body.append(",\"http_port\":").append(httpPort);
        body.append(",\"ws_port\":").append(httpPort + 1);
        body.append(",\"mqtt_port\":").append(httpPort + 2);
        body.append(",\"workspace\":").append(jsonQuote(WORKSPACE_ID));
        body.append(",\"app_id\":").append(jsonQuote(appId));
        body.append(",\"app_key\":").append(jsonQuote(appKey));
        body.append(",\"app_license\":").append(jsonQuote(appLicense));
        // The token and the MQTT password are the same shared secret.
        body.append(",\"token\":").append(jsonQuote(secret));
        body.append(",\"mqtt_user\":").append(jsonQuote(USER_NAME));
        body.append(",\"mqtt_pass\":").append(jsonQuote(secret));
        body.append(",\"live_url\":").append(jsonQuote(liveUrl));
        // live_map and live_labels are inserted as raw JSON objects, not quoted strings.
        body.append(",\"live_map\":").append(buildLiveMapJson());
        body.append(",\"live_labels\":").append(buildLiveLabelsJson());
        body.append(",\"live_auto\":").append(liveAutostart);
        body.append("}}");
        Log.i(TAG, pinRequired ? "Pilot 2 paired with PIN" : "Pilot 2 paired (PIN not required)");
        return new AuthResult(AuthStatus.OK, body.toString());
    }

    // device_list body with one host per aircraft.
    String buildDeviceList() {
        StringBuilder hosts = new StringBuilder();
        String base = "http://" + resolveHost() + ":" + httpPort;
        boolean first = true;
        for (AircraftEntry entry : aircraft.values()) {
            if (!first) hosts.append(',');
            first = false;
            // The icon URL carries the seed, icon version, colour and flags.
            String iconUrl = base + "/icon.png" + "?s=" + entry.iconSeed
                    + "&v=" + ICON_VERSION + "&c=" + IconRenderer.toHexRgb(entry.color)
                    + (entry.flags != 0 ? "&f=" + IconRenderer.toHexRgb(entry.flags) : "");
            hosts.append("{\"sn\":").append(jsonQuote(entry.sn));
            hosts.append(",\"device_model\":{\"key\":\"0-60-0\",\"domain\":\"0\",\"type\":\"60\",\"sub_type\":\"0\"}");
            hosts.append(",\"online_status\":true");
            hosts.append(",\"device_callsign\":").append(jsonQuote(entry.callsign));
            hosts.append(",\"user_id\":\"dars\",\"user_callsign\":\"D.A.R.S. (advisory)\"");
            hosts.append(",\"icon_urls\":{\"normal_icon_url\":").append(jsonQuote(iconUrl))
                    .append(",\"selected_icon_url\":").append(jsonQuote(iconUrl)).append("}");
            hosts.append('}');
        }
        // All aircraft, pilot entries included, go in one list element with an empty parents
        // array.
        return "{\"code\":0,\"message\":\"success\",\"data\":{\"list\":"
                + "[{\"hosts\":[" + hosts + "],\"parents\":[]}]}}";
    }

    // Places a test aircraft 0.005° north of the given position and its pilot
    // at the position itself.
    public boolean injectTestDrones(double lat, double lon) {
        // The aircraft gets seed 0, elevation 120, height 456, heading 180 and speed 8; the pilot
        // entry takes the OP_SUFFIX form of the SN, seed 1 and zero values. Returns false when
        // stopped or at 0,0.
        if (!running || (lat == 0 && lon == 0)) return false;
        reportDrone("DRONE-TEST",
                "D.A.R.S. test drone",
                lat + 0.005, lon, 120, 456, 180, 8, false, 0xFFFFC107);
        reportDrone("DRONE-TEST-OP",
                "D.A.R.S. test drone Pilot", lat, lon, 0, 0, 0, 0, true, 0xFFFFC107);
        return true;
    }

    // ── Live label table ──────────────────────────────────────────────────────
    // {"SERIAL":"label",...} from the callsign table, serials reduced to A-Z0-9;
    // entries with an empty serial or label are skipped.
    static String buildLiveLabelsJson() {
        StringBuilder body = new StringBuilder("{");
        try {
            for (Map.Entry<String, String> entry
                    : CallsignFormatter.getAll().entrySet()) {
                // Example: a key "ab-12 34" becomes "AB1234".
                String sn = entry.getKey().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
                String label = CallsignFormatter.toStreamLabel(entry.getValue());
                if (sn.isEmpty() || label.isEmpty()) continue;
                if (body.length() > 1) body.append(',');
                body.append(jsonQuote(sn)).append(':').append(jsonQuote(label));
            }
        } catch (Exception e) {
            // On failure the labels collected so far are still returned.
            Log.w(TAG, "live labels failed: " + e.getMessage());
        }
        return body.append('}').toString();
    }

    private void sendDeviceOffline() {
        DjiWebSocketServer ws = wsServer;
        if (ws != null) {
            // The event carries an empty data object; only the timestamp varies.
            ws.broadcast(String.format(Locale.US,
                    "{\"biz_code\":\"device_offline\",\"version\":\"1.0\","
                            + "\"timestamp\":%d,\"data\":{}}",
                    System.currentTimeMillis()));
        }
    }

    private void sendDeviceOnline() {
        DjiWebSocketServer ws = wsServer;
        if (ws != null) {
            // Same empty-data shape as device_offline, with only the biz_code changed.
            ws.broadcast(String.format(Locale.US,
                    "{\"biz_code\":\"device_online\",\"version\":\"1.0\","
                            + "\"timestamp\":%d,\"data\":{}}",
                    System.currentTimeMillis()));
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    static String jsonQuote(String s) {
        if (s == null) s = "";
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':  out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
        return out.toString();
    }

    // Minimal top-level JSON string-field extractor for the MQTT topo handshake.
    private static String jsonField(String json, String name) {
        String key = "\"" + name + "\"";
        // Takes the first occurrence of the quoted name anywhere in the text and returns what lies
        // between the next two quotes after the colon. Example: {"tid":"a1"} gives a1; a missing
        // key gives "".
        int i = json.indexOf(key);
        if (i < 0) return "";
        int colon = json.indexOf(':', i + key.length());
        if (colon < 0) return "";
        int q1 = json.indexOf('"', colon);
        if (q1 < 0) return "";
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return "";
        return json.substring(q1 + 1, q2);
    }

    // Keep every emitted altitude a finite number: NaN is invalid JSON, and
    // values below -900 are treated as "no height".
    private static double finite(double value) {
        // Example: NaN and -1000 both give 0.0, while -50 passes unchanged.
        return (Double.isNaN(value) || value < -900.0) ? 0.0 : value;
    }

    /**
     * Returns the first site-local IPv4 address on an up, non-loopback interface, following the
     * system's interface order; null when none exists or enumeration fails.
     */
    static String findLanAddress() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) continue;
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    static boolean isLocalHost(String host) {
        try {
            // Resolves the name first; an unresolvable host gives false instead of throwing.
            return host != null && isAllowedAddress(InetAddress.getByName(host));
        } catch (Exception e) {
            return false;
        }
    }

    private static String randomHex(SecureRandom random, int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder out = new StringBuilder();
        // Formatting a negative byte with %02x adds 256, so every byte yields exactly two
        // characters; 16 bytes give 32.
        for (byte b : data) out.append(String.format(Locale.US, "%02x", b));
        return out.toString();
    }

    private static String readAsset(Context ctx, String name) throws Exception {
        // Reads in 8 KB chunks until read returns no bytes, then decodes the whole buffer as
        // UTF-8.
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // Compares every byte instead of stopping at the first mismatch, so the
    // timing does not reveal how much of a PIN or secret matched.
    static boolean constantTimeEquals(String expected, String provided) {
        if (expected == null || provided == null) return false;
        byte[] expectedBytes = expected.getBytes(StandardCharsets.UTF_8);
        byte[] providedBytes = provided.getBytes(StandardCharsets.UTF_8);
        // The length difference is folded into diff, so strings of different lengths never compare
        // equal. Example: "1234" against "12345" gives a non-zero diff before the loop.
        int diff = expectedBytes.length ^ providedBytes.length;
        int len = Math.min(expectedBytes.length, providedBytes.length);
        for (int i = 0; i < len; i++) {
            diff |= expectedBytes[i] ^ providedBytes[i];
        }
        return diff == 0;
    }
}
