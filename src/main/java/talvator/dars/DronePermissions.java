/*
 * Builds the SDK-dependent list of runtime permissions the plugin needs, then checks, lists or
 * requests the ones not yet granted. getRequiredPermissions is the single list every other method
 * walks, so a permission added there changes the check, the rationale test and the request
 * together. requestMissingPermissions asks only for the missing entries, and the answer comes back
 * to the activity tagged with REQUEST_CODE.
 */
package talvator.dars;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdetix.coremap.log.Log;

import java.util.ArrayList;
import java.util.List;

public class DronePermissions {
    private static final String TAG = "DroneID.PermissionHandler";
    public static final int REQUEST_CODE = 1001;

    public static boolean hasAllPermissions(Context context) {
        for (String permission : getRequiredPermissions()) {
            // Any result other than PERMISSION_GRANTED counts as missing. The loop logs and stops
            // at the first missing permission.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Missing permission: " + permission);
                return false;
            }
        }
        return true;
    }

    public static List<String> getMissingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();

        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        return missing;
    }

    public static boolean shouldShowRationale(Activity activity) {
        for (String permission : getRequiredPermissions()) {
            // Returns true as soon as any single permission calls for a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }

        return false;
    }

    public static void requestMissingPermissions(Activity activity) {
        List<String> missing = getMissingPermissions(activity);
        // With nothing missing, no request is made and so no result callback follows.
        if (!missing.isEmpty()) {
            Log.d(TAG, "Requesting " + missing.size() + " permissions");
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public static String getRationale() {
        return "This plugin requires Bluetooth and WiFi permissions to detect drone Remote ID broadcasts. Location permission is required by Android for Bluetooth scanning functionality.";
    }

    public static String[] getRequiredPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add("android.permission.ACCESS_FINE_LOCATION");
        permissions.add("android.permission.ACCESS_COARSE_LOCATION");
        permissions.add("android.permission.ACCESS_WIFI_STATE");
        permissions.add("android.permission.CHANGE_WIFI_STATE");
        final int sdk = Build.VERSION.SDK_INT;
        // On SDK 33 the list has seven entries: four location and Wi-Fi, two Bluetooth, and
        // NEARBY_WIFI_DEVICES. On SDK 30 it has six, using the legacy BLUETOOTH and
        // BLUETOOTH_ADMIN.
        if (sdk >= Build.VERSION_CODES.S) {
            permissions.add("android.permission.BLUETOOTH_SCAN");
            permissions.add("android.permission.BLUETOOTH_CONNECT");
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add("android.permission.NEARBY_WIFI_DEVICES");
            }
        } else {
            permissions.add("android.permission.BLUETOOTH");
            permissions.add("android.permission.BLUETOOTH_ADMIN");
        }

        return permissions.toArray(new String[0]);
    }
}
