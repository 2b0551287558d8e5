package talvator.dars;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaaRegistryService {

    private static final String LOG_TAG = "FAARegistryService";
    private static final String BASE_URL        = "https://uasdoc.faa.gov";
    // Setting in dars_plugin_prefs that points the lookups at another address (BASE_URL when
    // unset); the two URLs below are paths under that address.
    private static final String KEY_BASE_URL    = "faa_base_url";
    private static final String SERIAL_LOOKUP_URL = "/api/v1/serialNumbers";
    // Hit this one to land a session cookie before querying the serial API
    private static final String DOCS_LIST_URL   = "/listdocs";

    private static final long SESSION_LIFETIME_MS  = 30 * 60 * 1000L;

    // After a confirmed "no record found", don't retry the same serial for 6 hours.
    private static final long NOT_FOUND_CACHE_MS   = 6 * 60 * 60 * 1000L;

    private final DroneSerialDatabase database;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final Context context;

    // Serials known to have no FAA record → timestamp when that result expires.
    // ConcurrentHashMap avoids synchronized blocks for a simple timestamp cache.
    private final Map<String, Long> noRecordUntil = new ConcurrentHashMap<>();

    // Serials with a lookup already in-flight → block duplicate concurrent requests.
    // A set backed by a ConcurrentHashMap.
    private final Set<String> pendingLookups = Collections.newSetFromMap(
            new ConcurrentHashMap<>());
    private final Map<String, FaaRegistryData> memoryCache;

    private String sessionCookie   = null;
    private long   sessionCookieTime = 0L;

    public interface LookupCallback {
        void onResult(FaaRegistryData data);
        void onError(String error);
    }

    public FaaRegistryService(Context context) {
        this.database = new DroneSerialDatabase(context);
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.memoryCache = new ConcurrentHashMap<>();
        this.context = context;
        // Open the database on the executor instead of the constructor's thread;
        // lookups queue behind this open in the single-thread executor.
        executor.execute(() -> {
            database.open();
            Log.d(LOG_TAG, "DroneDatabase ready");
        });
        Log.d(LOG_TAG, "FAARegistryService initialized");
    }

    private boolean ensureSession() {
        long now = System.currentTimeMillis();
        if (sessionCookie != null && (now - sessionCookieTime) < SESSION_LIFETIME_MS) {
            return true;
        }
        try {
            refreshSessionCookie();
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to refresh session cookie", e);
            return false;
        }
    }

    private FaaRegistryData parseRecord(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            if (data == null) return null;
            JSONArray items = data.optJSONArray("items");
            if (items == null || items.length() == 0) return null;

            JSONObject item = items.getJSONObject(0);
            return new FaaRegistryData(
                    item.optString("makeName", item.optString("manufacturer", null)),
                    item.optString("modelName", item.optString("model", null)),
                    item.optString("serialNumberStart", null),
                    item.optString("serialNumberEnd", null),
                    item.optString("fccId", null),
                    item.optString("docNumber", null)
            );
        } catch (Exception e) {
            // An unreadable body is no answer on the serial either; the lookup reports it.
            throw new IllegalStateException("Failed to parse response", e);
        }
    }

    private FaaRegistryData lookupOnline(String serialNumber) throws Exception {
        return fetchRecord(serialNumber, false);
    }

    // Performs the actual GET. retried == true means we already refreshed the cookie
    // once; guard against an infinite loop if the refresh itself didn't help.
    private FaaRegistryData fetchRecord(String serialNumber, boolean retried) throws Exception {
        String encoded = URLEncoder.encode(serialNumber, "UTF-8");
        String baseUrl = PluginPrefs.getPrefs(context).getString(KEY_BASE_URL, BASE_URL);
        String urlStr  = baseUrl + SERIAL_LOOKUP_URL
                + "?itemsPerPage=8&pageIndex=0"
                + "&orderBy[0]=updatedAt&orderBy[1]=DESC"
                + "&findBy=serialNumber&serialNumber=" + encoded;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            conn.setRequestProperty("Accept-Language", "");
            conn.setRequestProperty("Referer", baseUrl + DOCS_LIST_URL);
            conn.setRequestProperty("client", "external");

            if (sessionCookie != null) {
                conn.setRequestProperty("Cookie", sessionCookie);
            }

            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int httpCode = conn.getResponseCode();

            if (httpCode == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) response.append(line);
                }
                return parseRecord(response.toString());
            }

            // 401/403: the session was rejected — refresh the cookie once and try again
            if (!retried && (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED || httpCode == HttpURLConnection.HTTP_FORBIDDEN)) {
                Log.d(LOG_TAG, "Session rejected (" + httpCode + "), refreshing cookie and retrying");
                refreshSessionCookie();
                return fetchRecord(serialNumber, true);
            }

            // Not an answer on the serial, so the caller reports it and remembers nothing.
            throw new IOException("FAA API returned HTTP " + httpCode);

        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // Fetches the public FAA docs page to get a session cookie back.
    private void refreshSessionCookie() throws Exception {
        URL url = new URL(PluginPrefs.getPrefs(context).getString(KEY_BASE_URL, BASE_URL) + DOCS_LIST_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String rawCookie = conn.getHeaderField("Set-Cookie");
                if (rawCookie != null) {
                    // Cookie headers are "name=value; Path=/; HttpOnly" — only the name=value
                    // part belongs in a Cookie request header
                    sessionCookie = rawCookie.split(";")[0];
                    sessionCookieTime = System.currentTimeMillis();
                    Log.d(LOG_TAG, "Session cookie refreshed");
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Call this if you want to force a fresh lookup for a serial already in memory. */
    public void clearMemoryCache() {
        memoryCache.clear();
        Log.d(LOG_TAG, "Memory cache cleared");
    }

    public void lookup(final String serialNumber, final LookupCallback callback) {
        if (serialNumber == null || serialNumber.trim().isEmpty()) {
            mainHandler.post(() -> callback.onError("Invalid serial number"));
            return;
        }

        final String serial = serialNumber.trim();

        if (memoryCache.containsKey(serial)) {
            final FaaRegistryData cached = memoryCache.get(serial);
            mainHandler.post(() -> callback.onResult(cached));
            Log.d(LOG_TAG, "Memory cache hit: " + serial);
            return;
        }

        Long expiry = noRecordUntil.get(serial);
        if (expiry != null && expiry > System.currentTimeMillis()) return;

        if (!pendingLookups.add(serial)) return; // lookup already in-flight

        executor.execute(() -> {
            try {
                FaaRegistryData localResult = database.lookup(serial);

                if (localResult != null) {
                    memoryCache.put(serial, localResult);
                    Log.d(LOG_TAG, "Local DB hit: " + serial + "" + localResult.getDisplayName());
                    mainHandler.post(() -> callback.onResult(localResult));

                } else if (!PluginPrefs.isOnlineLookupEnabled(context)) {
                    mainHandler.post(() -> callback.onError("Online lookup off"));

                } else {
                    try {
                        if (!ensureSession()) {
                            mainHandler.post(() -> callback.onError("Failed to establish session"));
                        } else {
                            FaaRegistryData onlineResult = lookupOnline(serial);
                            if (onlineResult != null) {
                                memoryCache.put(serial, onlineResult);
                                if (onlineResult.getMake() != null && onlineResult.getModel() != null) {
                                    database.saveSerial(serial, onlineResult.getMake(), onlineResult.getModel());
                                }
                                Log.d(LOG_TAG, "Online hit: " + serial + "" + onlineResult.getDisplayName());
                                mainHandler.post(() -> callback.onResult(onlineResult));
                            } else {
                                Log.d(LOG_TAG, "No record found for: " + serial);
                                // Cache this confirmed absence so we don't hit the network again
                                // for this serial until it expires
                                noRecordUntil.put(serial, System.currentTimeMillis() + NOT_FOUND_CACHE_MS);
                                mainHandler.post(() -> callback.onError("No record found"));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "FAA lookup error: " + e.getMessage(), e);
                        mainHandler.post(() -> callback.onError(e.getMessage()));
                    }
                }
            } finally {
                pendingLookups.remove(serial); // always release, even on error
            }
        });
    }

    public void shutdown() {
        // The close queues behind the lookups still pending, so none finds the database closed.
        executor.execute(database::close);
        executor.shutdown();
        Log.d(LOG_TAG, "FAARegistryService shutdown");
    }
}
