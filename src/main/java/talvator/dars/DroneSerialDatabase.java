/*
 * Looks up a drone's make, model and tracking details by serial number in a bundled SQLite
 * database. It tries an exact-match table first and then scans a table of serial ranges. open()
 * copies the database from the app assets when the file is missing or its stored version differs,
 * then opens it. lookup() opens the database lazily, and close() resets the handle so that the
 * next lookup reopens it. The public methods are synchronized on the instance, so only one thread
 * uses the handle at a time.
 */
package talvator.dars;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class DroneSerialDatabase {
    private static final String databaseFileName = "drone_serials.db";
    /**
     * Compared with the version saved in preferences. Any difference makes open() copy the asset
     * again, which overwrites the local file, including rows that saveSerial added.
     */
    private static final String databaseVersion = "2026-03-13T19:01:58";
    private static final String logTag = "DroneDatabase";
    private static final String prefsName = "drone_db";
    private static final String versionKey = "db_version";
    private final Context context;
    /**
     * Null until open() succeeds, and null again after close().
     */
    private SQLiteDatabase database;

    /**
     * The three serials must agree on whether they are all digits. All-digit sets pass with no
     * length or shape check, while the others must share the same 8-character shape. Example:
     * 1581F4XF and 1581F5AB both map to 9999A9AA, so they match.
     */
    private boolean sameSerialPattern(String exactSerial, String serialStart, String serialEnd) {
        boolean serialAllDigits = isAllDigits(exactSerial);
        boolean startAllDigits = isAllDigits(serialStart);
        boolean endAllDigits = isAllDigits(serialEnd);
        if (serialAllDigits != startAllDigits || serialAllDigits != endAllDigits) {
            return false;
        }
        if (serialAllDigits) {
            return true;
        }
        String serialPattern = toPattern(exactSerial, 8);
        return serialPattern.equals(toPattern(serialStart, 8)) && serialPattern.equals(toPattern(serialEnd, 8));
    }

    private void copyDatabaseFromAssets(File databaseFile) throws IOException {
        File databaseDir = databaseFile.getParentFile();
        // Missing parent directories are created here, because FileOutputStream does not create
        // them.
        if (databaseDir != null && !databaseDir.exists()) {
            databaseDir.mkdirs();
        }
        InputStream assetStream = this.context.getAssets().open(databaseFileName);
        try {
            OutputStream outputStream = new FileOutputStream(databaseFile);
            try {
                // Copies in 64 KiB chunks until read signals end of stream. Any existing file is
                // truncated and overwritten.
                byte[] buffer = new byte[65536];
                while (true) {
                    int bytesRead = assetStream.read(buffer);
                    if (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    } else {
                        outputStream.close();
                        assetStream.close();
                        Log.i(logTag, "Database copied to: " + databaseFile.getAbsolutePath());
                        return;
                    }
                }
            } catch (Throwable writeError) {
                // On a failed write, the output stream is closed and any close error is attached
                // as suppressed. The outer handler does the same for the asset stream, so open()
                // receives the first error.
                try {
                    outputStream.close();
                } catch (Throwable closeError) {
                    writeError.addSuppressed(closeError);
                }
                throw writeError;
            }
        } catch (Throwable copyError) {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (Throwable closeError) {
                    copyError.addSuppressed(closeError);
                }
            }
            throw copyError;
        }
    }

    // Digits become '9' and letters 'A' so serials of the same shape compare equal
    private String toPattern(String str, int maxLength) {
        StringBuilder sb = new StringBuilder();
        // Only the first maxLength characters are mapped, and characters other than letters and
        // digits are kept. Example: AB-12 becomes AA-99.
        int max = Math.min(str.length(), maxLength);
        for (int i = 0; i < max; i += 1) {
            char ch = str.charAt(i);
            if (Character.isDigit(ch)) {
                sb.append('9');
            } else if (Character.isLetter(ch)) {
                sb.append('A');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private boolean isSerialInRange(String exactSerial, String serialStart, String serialEnd) {
        if (exactSerial == null || serialStart == null || serialEnd == null) {
            return false;
        }
        if (!sameSerialPattern(exactSerial, serialStart, serialEnd)) {
            return false;
        }
        // All-digit serials compare as numbers, so 3 falls outside a 20 to 99 range; the others
        // compare as text.
        if (isAllDigits(exactSerial)) {
            BigInteger number = new BigInteger(exactSerial);
            return number.compareTo(new BigInteger(serialStart)) >= 0
                    && number.compareTo(new BigInteger(serialEnd)) <= 0;
        }
        return exactSerial.compareTo(serialStart) >= 0 && exactSerial.compareTo(serialEnd) <= 0;
    }

    private boolean isAllDigits(String str) {
        // Null or empty input counts as not all digits. Character.isDigit also accepts non-ASCII
        // digits.
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (char ch : str.toCharArray()) {
            if (!Character.isDigit(ch)) {
                return false;
            }
        }
        return true;
    }

    private FaaRegistryData findExact(String serial) {
        try {
            // The limit of "1" stops at the first matching row, and the serial is passed as a
            // bound argument.
            Cursor cursor = this.database.query("exact_serials", new String[]{"serial_number", "make", "model", "rid_tracking"}, "serial_number = ?", new String[]{serial}, null, null, null, "1");
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    String make = cursor.getString(cursor.getColumnIndexOrThrow("make"));
                    String model = cursor.getString(cursor.getColumnIndexOrThrow("model"));
                    String rid = cursor.getString(cursor.getColumnIndexOrThrow("rid_tracking"));
                    // An exact hit reports the queried serial as both the start and the end of its
                    // range.
                    FaaRegistryData faaRegistryData = new FaaRegistryData(make, model, serial, serial, null, rid);
                    cursor.close();
                    return faaRegistryData;
                }
                cursor.close();
                return null;
            } catch (Throwable error) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
        } catch (Exception e) {
            // Query errors are logged and reported as no match, so lookup falls through to the
            // range scan.
            Log.e(logTag, "lookupExact error: " + e.getMessage(), e);
            return null;
        }
    }

    private FaaRegistryData findInRange(String serial) {
        try {
            // Reads every row with no filter or ordering and returns the first range that matches.
            // Overlapping ranges are therefore resolved by cursor order, and the cost grows with
            // the size of the table.
            Cursor cursor = this.database.query("serial_ranges", new String[]{"serial_start", "serial_end", "make", "model", "rid_tracking"}, null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                while (cursor.moveToNext()) {
                    String serialStart = cursor.getString(cursor.getColumnIndexOrThrow("serial_start"));
                    String serialEnd = cursor.getString(cursor.getColumnIndexOrThrow("serial_end"));
                    if (isSerialInRange(serial, serialStart, serialEnd)) {
                        String make = cursor.getString(cursor.getColumnIndexOrThrow("make"));
                        String model = cursor.getString(cursor.getColumnIndexOrThrow("model"));
                        String rid = cursor.getString(cursor.getColumnIndexOrThrow("rid_tracking"));
                        FaaRegistryData faaRegistryData = new FaaRegistryData(make, model, serialStart, serialEnd, null, rid);
                        cursor.close();
                        return faaRegistryData;
                    }
                }
                cursor.close();
                return null;
            } catch (Throwable error) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
        } catch (Exception e) {
            Log.e(logTag, "lookupRange error: " + e.getMessage(), e);
            return null;
        }
    }

    public synchronized void close() {
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
            // Clearing the field makes the next lookup reopen the database through open().
            this.database = null;
        }
    }

    public synchronized void saveSerial(String serialNumber, String manufacturer, String model) {
        if (this.database != null && this.database.isOpen()) {
            try {
                ContentValues values = new ContentValues();
                values.put("serial_number", serialNumber);
                values.put("make", manufacturer);
                values.put("model", model);
                values.put("rid_tracking", "");
                // With SQLiteDatabase.CONFLICT_REPLACE a conflicting row is
                // replaced instead of failing, and rid_tracking is stored empty. Nothing is saved
                // while the database is closed, because this method never opens it.
                this.database.insertWithOnConflict("exact_serials", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                Log.d(logTag, "Saved to local DB: " + serialNumber);
            } catch (Exception e) {
                Log.e(logTag, "insertFromApi error: " + e.getMessage(), e);
            }
        }
    }

    public DroneSerialDatabase(Context context) {
        // The context used for assets, the database path and preferences comes from
        // PluginPrefs.resolveMapContext.
        this.context = PluginPrefs.resolveMapContext(context);
    }

    public synchronized FaaRegistryData lookup(String rawSerial) {
        // If open fails, the handle stays null and this method returns null.
        if (this.database == null || !this.database.isOpen()) {
            open();
        }
        if (this.database != null && this.database.isOpen()) {
            // rawSerial must be non-null, because trim() runs outside the try. Blank input returns
            // null without running a query.
            String serial = rawSerial.trim();
            if (serial.isEmpty()) {
                return null;
            }
            try {
                FaaRegistryData exactResult = findExact(serial);
                if (exactResult != null) {
                    return exactResult;
                }
                return findInRange(serial);
            } catch (Exception e) {
                Log.e(logTag, "Error querying database: " + e.getMessage(), e);
                return null;
            }
        }
        return null;
    }

    public synchronized void open() {
        if (this.database != null && this.database.isOpen()) {
            return;
        }
        try {
            File databaseFile = this.context.getDatabasePath(databaseFileName);
            // Copy the bundled database when it is missing or from an older version
            boolean shouldCopy = false;
            if (databaseFile.exists()) {
                String installedVersion = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(versionKey, "");
                // Any mismatch with the stored value, including no stored value at all, triggers a
                // copy.
                if (!databaseVersion.equals(installedVersion)) {
                    shouldCopy = true;
                }
            } else {
                shouldCopy = true;
            }
            if (shouldCopy) {
                Log.i(logTag, "Copying database from assets...");
                copyDatabaseFromAssets(databaseFile);
                // The version is recorded only after a successful copy, and apply() writes it
                // asynchronously. If the copy throws, the catch logs the error and database stays
                // null.
                this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(versionKey, databaseVersion).apply();
            }
            // Opened read-write, which saveSerial needs for its inserts.
            this.database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            Log.i(logTag, "Database opened");
        } catch (Exception e) {
            Log.e(logTag, "Error opening database: " + e.getMessage(), e);
        }
    }
}
