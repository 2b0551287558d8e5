/*
 * Gathers map items from the Remote ID group whose e.a result is a valid CotEvent and adds them by
 * UID to a mission package manifest, together with the newest remoteid_*.kml file. It then builds
 * the package as a timestamped .zip under atak/export on external storage. exportMissionPackage
 * runs the whole flow in one call and uses findLatestKml to pick the KML from the same directory
 * the zip is written to. No state is kept between calls, since each run makes a new manifest and
 * file name from the current time. When the zip exists after building it is handed to kf.b, and
 * the path is returned, or null if any step throws.
 */
package talvator.dars;

import android.os.Environment;

import atak.core.kf;

import com.galdetix.android.importexport.e;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.ak;
import com.galdetix.android.maps.am;
import com.galdetix.android.maps.be;
import com.galdetix.android.missionpackage.file.MissionPackageBuilder;
import com.galdetix.android.missionpackage.file.MissionPackageManifest;
import com.galdetix.coremap.cot.event.CotEvent;
import com.galdetix.coremap.log.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Exports all drone detections (CoT markers) + the latest KML file
 * as an ATAK Mission Package (.zip).
 *
 * Usage: MissionPackageExporter.exportMissionPackage()
 */
public final class MissionPackageExporter {

    /**
     * Private so the class is used only through its static methods.
     */
    private MissionPackageExporter() {}

    private static final String logTag = "DroneID.MissionPkg";

    /**
     * Export all detections as a Mission Package.
     *
     * @return the path to the generated .zip file, or null on failure
     */
    public static String exportMissionPackage() {
        try {
            MapView mapView = MapView.getMapView();
            // The timestamp has one-second resolution and names both the manifest and the zip, so
            // two exports in the same second get the same file name; Locale.US keeps the digits
            // ASCII on any device locale.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                    .format(new Date());

            // Output directory
            File exportDir = new File(
                    Environment.getExternalStorageDirectory(), "atak/export");
            // Creates atak/export and any missing parents; findLatestKml later scans this same
            // directory.
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            // Create the mission package
            File outFile = new File(exportDir, "dars_mp_" + timestamp + ".zip");

            // Create manifest
            MissionPackageManifest manifest = new MissionPackageManifest();
            manifest.setName("DARS-Detections-" + timestamp);
            // The manifest path is the zip path whose existence is checked after build().
            manifest.setPath(outFile.getPath());

            // Add all drone detection map items by UID
            ak root = mapView.getRootGroup();
            // The group may be null, and then no items are added and count stays 0.
            ak remoteIdGroup = root.c("Remote ID");
            int count = 0;
            if (remoteIdGroup != null) {
                Collection<am> items = remoteIdGroup.j();
                for (am item : items) {
                    if (item instanceof com.galdetix.android.maps.ar || item instanceof be) {
                        CotEvent cot = e.a(item);
                        // Only items with a non-null, valid CotEvent are added, so count reports
                        // UIDs added, not items scanned.
                        if (cot != null && cot.isValid()) {
                            // Add by UID
                            manifest.addMapItem(item.getUID());
                            count++;
                        }
                    }
                }
            }

            // Also include the latest KML file if available
            File latestKml = findLatestKml(exportDir);
            if (latestKml != null) {
                manifest.addFile(latestKml, null);
            }

            // Build the mission package
            MissionPackageBuilder builder = new MissionPackageBuilder(
                    null, manifest, mapView.getRootGroup());
            // The builder gets the whole root group, while the manifest holds only the UIDs chosen
            // above.
            builder.build();

            Log.d(logTag, "Built mission package with " + count + " items"
                    + (latestKml != null ? " + " + latestKml.getName() : "")
                    + " → " + outFile.getPath());

            // Success of build() is not read directly; kf.b runs only when the zip file is
            // actually present.
            if (outFile.exists()) {
                new kf.b(mapView)
                        .a(outFile)
                        .b();
            }

            // The path is returned even if the file does not exist; null comes only from a thrown
            // exception.
            return outFile.getPath();

        } catch (Exception e) {
            // Any exception above, such as a null map view or a failed cast, is logged with its
            // message and becomes a null return.
            Log.w(logTag, "Mission package export failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Find the most recent KML file in the export directory.
     */
    private static File findLatestKml(File dir) {
        // listFiles returns null when the directory is missing or unreadable, which is handled
        // below.
        File[] kmlFiles = dir.listFiles((d, name) -> name.startsWith("remoteid_") && name.endsWith(".kml"));
        if (kmlFiles == null || kmlFiles.length == 0) return null;

        // Starts from the first listed file; the strict greater-than keeps the earliest-listed one
        // on ties, so times 100, 300, 300 select the second file.
        File latest = kmlFiles[0];
        for (File f : kmlFiles) {
            if (f.lastModified() > latest.lastModified()) {
                latest = f;
            }
        }
        return latest;
    }
}
