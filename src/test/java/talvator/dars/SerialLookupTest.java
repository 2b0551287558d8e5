/*
 * Serial lookups as DroneIDMapComponent.queryFaaRegistry chains them: the local serial database,
 * the FAA registry and then the FCC equipment lookup for the FCC id the FAA record gives, with the
 * web registries replaced by the loopback stand-ins in stubs/.
 */
package talvator.dars;

import com.galdetix.android.maps.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import talvator.stubs.FaaRegistryStub;
import talvator.stubs.FccRegistryStub;

/**
 * Robolectric supplies the application context, an in-sandbox SQLite file and a main looper that
 * only advances when idled, so every callback here is reached through Answer.await pumping that
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialLookupTest {

    /**
     * Serial whose FAA record carries both an FCC id and a document number; the other serial set
     * up below, 1XYZ0008, has neither, so no FCC step can follow it.
     */
    private static final String SERIAL = "1XYZ0007";
    /**
     * The FAA record for SERIAL and the FCC grant map share this key, so the chained test finds
     * the grant only if the FAA answer carries the id through unchanged.
     */
    private static final String FCC_ID = "2ABCD-HAWK1";

    private final Context context = RuntimeEnvironment.getApplication();
    private FaaRegistryStub faaStub;
    private FccRegistryStub fccStub;
    /**
     * The services sit in fields so tearDown can shut them after a failed assertion; tests that
     * shut one themselves set the field to null so tearDown skips it.
     */
    private FaaRegistryService faa;
    private FccEquipmentLookup fcc;

    /** Records the one answer a lookup gives, on the main looper. */
    static class Answer implements FaaRegistryService.LookupCallback, FccEquipmentLookup.LookupCallback {
        /**
         * Polled by await while a callback writes it; volatile makes the write visible to the
         * polling loop whichever thread delivers the answer, and a later callback would overwrite
         * an earlier one.
         */
        volatile Object value;

        @Override public void onResult(FaaRegistryData data) { value = data; }
        @Override public void onResult(FccEquipmentData data) { value = data; }
        /**
         * An error is kept as the bare message String, so tests tell failure from success by the
         * value's type and compare the message directly.
         */
        @Override public void onError(String error) { value = error; }

        /**
         * Up to 1000 rounds of a 10 ms sleep, about 10 s, idling the main looper each round so
         * posted callbacks run; on timeout it returns null, which surfaces in the caller as a
         * failed assertion or a NullPointerException.
         */
        Object await() throws InterruptedException {
            for (int i = 0; i < 1000 && value == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            return value;
        }
    }

    @Before
    public void setUp() throws Exception {
        new MapView(context); // the host's map view of this test, whose context the stores resolve
        // The FAA server answers only for these two serials; 1XYZ0008 gets null for FCC id and
        // document.
        Map<String, FaaRegistryStub.Record> records = new HashMap<>();
        records.put(SERIAL, new FaaRegistryStub.Record("Acme", "Hawk", SERIAL, SERIAL, FCC_ID, "DOC-7"));
        records.put("1XYZ0008", new FaaRegistryStub.Record("Acme", "Kite", "1XYZ0008", "1XYZ0008", null, null));
        faaStub = new FaaRegistryStub(records);
        fccStub = new FccRegistryStub(Collections.singletonMap(FCC_ID,
                new FccRegistryStub.Grant("Acme Robotics & Co", "DSS", "Hawk remote ID module")));
        // commit writes synchronously, so both base URLs are in place before any test builds a
        // service and every registry request goes to the local servers.
        PluginPrefs.getPrefs(context).edit()
                .putString("faa_base_url", faaStub.getBaseUrl())
                .putString("fcc_base_url", fccStub.getBaseUrl())
                .commit();
    }

    @After
    public void tearDown() {
        // The null checks skip services a test never built or already shut and cleared; the
        // servers are stopped in every case.
        if (faa != null) faa.shutdown();
        if (fcc != null) fcc.shutdown();
        faaStub.stop();
        fccStub.stop();
    }

    @Test
    public void serialFoundLocallyFillsMakeAndModelWithNoRequest() throws Exception {
        // The exact serial is saved through the database class and the handle closed before the
        // raw handle below opens the same file.
        DroneSerialDatabase db = new DroneSerialDatabase(context);
        db.open();
        db.saveSerial("9PQR0001", "Acme", "Hawk");
        db.close();
        // As text, 9PQR1234 sorts between 9PQR1000 and 9PQR1999; rid_tracking comes back as the
        // document number checked below.
        ContentValues range = new ContentValues();
        range.put("serial_start", "9PQR1000");
        range.put("serial_end", "9PQR1999");
        range.put("make", "Acme");
        range.put("model", "Kite");
        range.put("rid_tracking", "RID-1");
        // The copy keeps make and rid_tracking and replaces bounds and model; as strings "100"
        // sorts before "20", so only a numeric comparison puts it inside 20 to 150.
        ContentValues digits = new ContentValues(range);
        digits.put("serial_start", "20");
        digits.put("serial_end", "150");
        digits.put("model", "Digit");
        // Flag 0 opens read-write; the range rows go in through this raw handle, so table and
        // column names here must match what the lookup queries.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(
                context.getDatabasePath("drone_serials.db").getPath(), null, 0);
        raw.insert("serial_ranges", null, range);
        raw.insert("serial_ranges", null, digits);
        raw.close();

        faa = new FaaRegistryService(context);
        Answer exact = new Answer();
        Answer inRange = new Answer();
        Answer inDigitRange = new Answer();
        // All three lookups are queued before any await, each with its own Answer, so their
        // answers may arrive in any order.
        faa.lookup("9PQR0001", exact);
        faa.lookup("9PQR1234", inRange);
        faa.lookup("100", inDigitRange);

        FaaRegistryData hit = (FaaRegistryData) exact.await();
        assertEquals("Acme", hit.getMake());
        assertEquals("Hawk", hit.getModel());
        FaaRegistryData rangeHit = (FaaRegistryData) inRange.await();
        assertEquals("Acme Kite", rangeHit.getDisplayName());
        assertEquals("RID-1", rangeHit.getDocNumber());
        // All-digit serials compare as numbers: 100 lies between 20 and 150.
        assertEquals("Acme Digit", ((FaaRegistryData) inDigitRange.await()).getDisplayName());
        // An empty request log shows all three answers came from the local database.
        assertEquals(Collections.emptyList(), faaStub.getRequests());
    }

    @Test
    public void unknownSerialIsAskedOnlineSavedLocallyAndItsFccIdLookedUp() throws Exception {
        faa = new FaaRegistryService(context);
        fcc = new FccEquipmentLookup(context);
        Answer equipment = new Answer();
        // The FCC lookup is chained from inside the FAA callback; equipment is declared first so
        // the anonymous class can capture it.
        Answer registry = new Answer() {
            @Override public void onResult(FaaRegistryData data) {
                super.onResult(data);
                fcc.lookup(data.getFccId(), equipment);
            }
        };
        faa.lookup(SERIAL, registry);

        FaaRegistryData record = (FaaRegistryData) registry.await();
        assertEquals("Acme Hawk", record.getDisplayName());
        assertEquals("DOC-7", record.getDocNumber());
        FccEquipmentData grant = (FccEquipmentData) equipment.await();
        assertEquals("Acme Robotics & Co", grant.getGrantee());
        assertEquals("DSS", grant.getDeviceClass());
        assertEquals("Hawk remote ID module", grant.getDescription());
        // /listdocs precedes the first serial query; the session test below shows it repeated only
        // after a rejected query.
        assertEquals(Arrays.asList("/listdocs", "/api/v1/serialNumbers"), faaStub.getRequests());
        assertEquals(Collections.singletonList(FCC_ID), fccStub.getRequests());

        // The service is shut and cleared before a fresh database instance reads the saved row.
        faa.shutdown();
        faa = null;
        FaaRegistryData saved = new DroneSerialDatabase(context).lookup(SERIAL);
        assertEquals("Acme", saved.getMake());
        assertEquals("Hawk", saved.getModel());
    }

    @Test
    public void shutdownWhileALookupIsOnlineStillSavesItsAnswer() throws Exception {
        faa = new FaaRegistryService(context);
        Answer registry = new Answer();
        faa.lookup(SERIAL, registry);
        // Busy-waits up to 5 s until the FAA server has logged a request, so shutdown lands while
        // the lookup is online rather than before it starts.
        for (long end = System.currentTimeMillis() + 5_000;
                faaStub.getRequests().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.onSpinWait();
        }
        faa.shutdown();
        faa = null;

        assertEquals("Acme Hawk", ((FaaRegistryData) registry.await()).getDisplayName());
        assertEquals("Hawk", new DroneSerialDatabase(context).lookup(SERIAL).getModel());
    }

    @Test
    public void aServerErrorIsReportedAndNotRememberedAsNoRecord() throws Exception {
        String base = faaStub.getBaseUrl();
        // An extra path segment makes requests miss the server's routes; the expected message
        // shows the 404 reported through onError.
        PluginPrefs.getPrefs(context).edit().putString("faa_base_url", base + "/moved").commit();
        faa = new FaaRegistryService(context);
        Answer failed = new Answer();
        faa.lookup(SERIAL, failed);
        assertEquals("FAA API returned HTTP 404", failed.await());

        Thread.sleep(100); // the lookup leaves its in-flight mark just after answering
        // With the good base URL restored the same serial must go online again and succeed,
        // showing the failure was not stored as a missing record.
        PluginPrefs.getPrefs(context).edit().putString("faa_base_url", base).commit();
        Answer again = new Answer();
        faa.lookup(SERIAL, again);
        assertEquals("Acme Hawk", ((FaaRegistryData) again.await()).getDisplayName());
    }

    @Test
    public void onlineLookupOffSendsNothing() throws Exception {
        // With this key off both services answer with the same message and log no request; the FCC
        // lookup is called directly since no FAA answer supplies an id.
        PluginPrefs.getPrefs(context).edit().putBoolean(PluginPrefs.KEY_ONLINE_LOOKUP, false).commit();
        faa = new FaaRegistryService(context);
        fcc = new FccEquipmentLookup(context);
        Answer registry = new Answer();
        Answer equipment = new Answer();
        faa.lookup(SERIAL, registry);
        fcc.lookup(FCC_ID, equipment);

        assertEquals("Online lookup off", registry.await());
        assertEquals("Online lookup off", equipment.await());
        assertTrue(faaStub.getRequests().isEmpty());
        assertTrue(fccStub.getRequests().isEmpty());
    }

    @Test
    public void rejectedSessionRefreshesTheCookieOnceAndRetries() throws Exception {
        faa = new FaaRegistryService(context);
        Answer first = new Answer();
        faa.lookup(SERIAL, first);
        assertEquals("Acme Hawk", ((FaaRegistryData) first.await()).getDisplayName());

        // The next serial query is rejected; the expected log is the first lookup's two requests,
        // the rejected query, one /listdocs and one retry, so the refresh happens once.
        faaStub.expireSessions();
        Answer second = new Answer();
        faa.lookup("1XYZ0008", second);

        assertEquals("Acme Kite", ((FaaRegistryData) second.await()).getDisplayName());
        assertEquals(Arrays.asList("/listdocs", "/api/v1/serialNumbers",
                "/api/v1/serialNumbers", "/listdocs", "/api/v1/serialNumbers"), faaStub.getRequests());
    }

    @Test
    public void fccCacheReloadsWithGranteeAndDescriptionInPlace() throws Exception {
        fcc = new FccEquipmentLookup(context);
        Answer online = new Answer();
        fcc.lookup(FCC_ID, online);
        assertEquals("Acme Robotics & Co", ((FccEquipmentData) online.await()).getGrantee());

        // A second instance on the same context answers from what the first stored; the lowercased
        // id shows matching ignores case, and one logged request shows no new network call.
        FccEquipmentLookup reloaded = new FccEquipmentLookup(context);
        Answer cached = new Answer();
        reloaded.lookup(FCC_ID.toLowerCase(), cached);
        FccEquipmentData data = (FccEquipmentData) cached.await();
        // Shut here because this instance is in no field tearDown sees.
        reloaded.shutdown();

        assertEquals("Acme Robotics & Co", data.getGrantee());
        assertEquals("DSS", data.getDeviceClass());
        assertEquals("Hawk remote ID module", data.getDescription());
        assertEquals(1, fccStub.getRequests().size());
    }
}
