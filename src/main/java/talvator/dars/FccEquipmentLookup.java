/*
 * Looks up FCC equipment grant details for an FCC ID and reports through a callback posted to the
 * main thread. lookup trims and upper-cases the ID, then tries an in-memory map, then a
 * SharedPreferences cache. Only after both miss, and only if online lookups are enabled in
 * PluginPrefs, does it query the FCC search page on a single background thread. The HTML reply is
 * scanned with regular expressions for grantee, equipment class and description, and a successful
 * result fills both caches.
 */
package talvator.dars;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FccEquipmentLookup {
    private static final String SEARCH_URL = "https://apps.fcc.gov/oetcf/eas/reports/GenericSearchResult.cfm";
    private static final String TAG = "FCCEquipmentService";
    private static final long CACHE_TTL_MS = 2592000000L; // 30 days
    /**
     * Each pattern finds the label, skips one tag,
     * and captures the text up to the next '<' within a length bound. Example: 'Grantee
     * Name:<b>abc</b>' captures 'abc'.
     */
    private static final Pattern GRANTEE_PATTERN = Pattern.compile("Grantee\\s+Name[^<]*<[^>]+>\\s*([^<]{3,100})", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CLASS_PATTERN = Pattern.compile("Equipment\\s+Class[^<]*<[^>]+>\\s*([^<]{2,60})", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DESCRIPTION_PATTERN = Pattern.compile("(?:Product|Equipment)\\s+Description[^<]*<[^>]+>\\s*([^<]{2,120})", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Keyed by the normalised FCC ID. Entries are never removed while this object lives.
     */
    private final Map<String, FccEquipmentData> cache = new ConcurrentHashMap<>();
    /**
     * A single thread, so network queries run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface LookupCallback {
        void onError(String message);

        void onResult(FccEquipmentData fccEquipmentData);
    }

    public FccEquipmentLookup(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("fcc_equipment_cache", Context.MODE_PRIVATE);
        Log.d(TAG, "FCCEquipmentService initialized");
    }

    private String cleanText(String text) {
        if (text == null) {
            return null;
        }
        // Collapses whitespace runs to one space and replaces a few HTML entities. Example: '
        // A&amp;B\n Co ' becomes 'A&B Co'. Null input, or text that is blank after cleaning, gives
        // null.
        String cleaned = text.replaceAll("\\s+", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").trim();
        if (cleaned.isEmpty()) {
            return null;
        }
        return cleaned;
    }

    private FccEquipmentData parseResponse(String html) {
        String grantee = extractField(GRANTEE_PATTERN, html);
        String equipmentClass = extractField(CLASS_PATTERN, html);
        String description = extractField(DESCRIPTION_PATTERN, html);
        // A page with neither a grantee nor a description counts as no record, even if an
        // equipment class was found.
        if (grantee == null && description == null) {
            return null;
        }
        return new FccEquipmentData(cleanText(grantee), cleanText(equipmentClass), cleanText(description));
    }

    private void writeCache(String fccId, FccEquipmentData fccEquipmentData) {
        try {
            // apply saves asynchronously. The _ts key is what readCache uses to decide whether an
            // entry exists and whether it has expired.
            this.prefs.edit().putString(fccId + "_grantee", fccEquipmentData.getGrantee()).putString(fccId + "_class", fccEquipmentData.getDeviceClass()).putString(fccId + "_desc", fccEquipmentData.getDescription()).putLong(fccId + "_ts", fccEquipmentData.getTimestamp()).apply();
        } catch (Exception e) {
            Log.w(TAG, "Cache write failed: " + e.getMessage());
        }
    }

    private String extractField(Pattern pattern, String html) {
        Matcher matcher = pattern.matcher(html);
        // Only the first match in the page is used. A capture that is empty after trimming gives
        // null.
        if (!matcher.find()) {
            return null;
        }
        String group = matcher.group(1);
        if (group == null) {
            return null;
        }
        String stripped = group.replaceAll("<[^>]+>", "").trim();
        if (stripped.isEmpty()) {
            return null;
        }
        return stripped;
    }

    private FccEquipmentData queryFcc(String fccId) {
        HttpURLConnection httpURLConnection = null;
        try {
            String encodedId = URLEncoder.encode(fccId, "UTF-8");
            // The ID is URL-encoded, so characters such as spaces or '&' cannot break the query
            // string.
            httpURLConnection = (HttpURLConnection) new URL(PluginPrefs.getPrefs(this.context).getString("fcc_base_url", "https://apps.fcc.gov") + "/oetcf/eas/reports/GenericSearchResult.cfm?fcc_id=" + encodedId + "&grant_type=All&grantee_code=&equipment_code=").openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            httpURLConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            // Connect and read timeouts of 15 seconds each limit how long one query can hold the
            // single executor thread and delay the queries queued behind it.
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(15000);
            // Any status other than 200 yields null, which lookup reports as no record found.
            if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "FCC EAS returned HTTP " + httpURLConnection.getResponseCode());
                return null;
            }
            // Lines are rejoined with '\n', and the DOTALL flag lets the patterns match across
            // those breaks.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
                sb.append('\n');
            }
            bufferedReader.close();
            return parseResponse(sb.toString());
        } catch (Exception e) {
            Log.e(TAG, "FCC query error: " + e.getMessage());
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    private FccEquipmentData readCache(String fccId) {
        try {
            // Example: a timestamp 31 days old exceeds the 2,592,000,000 ms limit and is ignored,
            // though its keys stay in the preferences.
            if (!this.prefs.contains(fccId + "_ts")) {
                return null;
            }
            if (System.currentTimeMillis() - this.prefs.getLong(fccId + "_ts", 0L) > CACHE_TTL_MS) {
                return null;
            }
            String grantee = this.prefs.getString(fccId + "_grantee", null);
            String deviceClass = this.prefs.getString(fccId + "_class", null);
            String description = this.prefs.getString(fccId + "_desc", null);
            // Matches parseResponse: with neither grantee nor description, the entry is treated as
            // missing.
            if (grantee == null && description == null) {
                return null;
            }
            return new FccEquipmentData(grantee, deviceClass, description);
        } catch (Exception e) {
            Log.w(TAG, "Cache read failed: " + e.getMessage());
            return null;
        }
    }

    public void lookup(final String rawFccId, final LookupCallback lookupCallback) {
        // Blank input is reported through the main handler like every other outcome, so a callback
        // never runs inside this call.
        if (rawFccId == null || rawFccId.trim().isEmpty()) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    lookupCallback.onError("No FCC ID");
                }
            });
            return;
        }
        // Example: ' ab1-23 ' becomes 'AB1-23'. Locale.US keeps upper-casing the same on every
        // device locale.
        final String fccId = rawFccId.trim().toUpperCase(Locale.US);
        if (this.cache.containsKey(fccId)) {
            final FccEquipmentData fccEquipmentData = this.cache.get(fccId);
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    lookupCallback.onResult(fccEquipmentData);
                }
            });
            return;
        }
        final FccEquipmentData cached = readCache(fccId);
        if (cached != null) {
            // A disk hit is copied into the in-memory map, so later lookups for this ID skip
            // SharedPreferences.
            this.cache.put(fccId, cached);
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    lookupCallback.onResult(cached);
                }
            });
        } else if (!PluginPrefs.isOnlineLookupEnabled(this.context)) {
            // The online setting is consulted only after both caches miss, so cached results are
            // still returned while online lookup is off.
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    lookupCallback.onError("Online lookup off");
                }
            });
        } else {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The query and both cache writes run on the executor thread. Only the
                    // callback is posted back to the main thread.
                    final FccEquipmentData result = FccEquipmentLookup.this.queryFcc(fccId);
                    if (result != null) {
                        FccEquipmentLookup.this.cache.put(fccId, result);
                        FccEquipmentLookup.this.writeCache(fccId, result);
                        FccEquipmentLookup.this.mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                lookupCallback.onResult(result);
                            }
                        });
                        Log.d(FccEquipmentLookup.TAG, "FCC lookup success for " + fccId + ": " + result.getDescription());
                        return;
                    }
                    // A failed query is not cached, so the next lookup for the same ID tries the
                    // network again.
                    FccEquipmentLookup.this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            lookupCallback.onError("No FCC record found for " + fccId);
                        }
                    });
                    Log.d(FccEquipmentLookup.TAG, "FCC lookup returned no data for: " + fccId);
                }
            });
        }
    }

    public void shutdown() {
        // Queries already queued still run. After this, a lookup that reaches the network step
        // makes execute throw RejectedExecutionException.
        this.executor.shutdown();
        Log.d(TAG, "FCCEquipmentService shutdown");
    }
}
