/*
 * Renders drone and pilot marker PNGs for three affiliations and every CallsignFormatter.PALETTE
 * index, and publishes them in three ways: installed into ATAK's user icon store on a daemon
 * thread, written into a zip with an iconset.xml manifest that can be wrapped in a mission package
 * and handed to kf.b, or resolved one icon at a time to a URI. getIconUri first asks UserIcon for
 * a stored path and caches the answer; if there is none, it writes a PNG under external storage.
 * All paths share iconFileName and renderIconBytes, so file names and pixels match between the
 * installed set, the zip and the fallback files.
 */
package talvator.dars;

import android.content.Context;
import android.os.Environment;

import atak.core.kf;

import com.galdetix.android.icons.UserIcon;
import com.galdetix.android.icons.UserIconSet;
import com.galdetix.android.maps.MapView;
import com.galdetix.android.maps.bg;
import com.galdetix.android.missionpackage.file.MissionPackageBuilder;
import com.galdetix.android.missionpackage.file.MissionPackageManifest;
import com.galdetix.coremap.filesystem.FileSystemUtils;
import com.galdetix.coremap.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds, installs and exports the D.A.R.S. drone/pilot iconset
 * (PNG icons plus an iconset.xml manifest).
 */
public final class DroneIconset {
    private static final String LOG_TAG = "DroneID.Iconset";

    /**
     * Written into both the manifest and the first segment of every iconKey, and used by
     * installIconsetAsync to find an installed copy.
     */
    public static final String ICONSET_UID = "d4a5f1c2-8e3b-4c7a-9b61-3e5a7c2d9f10";
    public static final String ICONSET_NAME = "D.A.R.S. Drones";
    /**
     * installIconsetAsync skips installing when the stored set has at least this version, so
     * raising it makes every device replace its installed icons.
     */
    public static final int ICONSET_VERSION = 1;

    private static final String FOLDER_DRONES = "Drones";
    private static final String FOLDER_PILOTS = "Pilots";

    /**
     * Size passed to MarkerIcons.getIconBytes for every rendered icon.
     */
    private static final int ICON_SIZE = 64;

    /** Cache of resolved icon paths keyed by iconKey. */
    private static final Map<String, String> iconPathCache = new ConcurrentHashMap<>();

    private DroneIconset() {
    }

    /**
     * Exports the iconset, wraps it in a mission package and sends it.
     * Returns true if sending was started.
     */
    public static boolean sendIconset() {
        // Builds the zip first; if that fails, nothing is packaged or handed on and the method
        // returns false.
        File exported = exportIconsetZip();
        if (exported == null) return false;
        try {
            MapView mapView = MapView.getMapView();
            // Wrap the icon zip in a mission package.
            File packageDir = exported.getParentFile();
            // The package file is placed in the same export folder as the zip it wraps.
            File mpFile = new File(packageDir, "DARS-Drone-Icons-package.zip");
            MissionPackageManifest mpm = new MissionPackageManifest();
            mpm.setName("DARS-Drone-Icons");
            mpm.setPath(mpFile.getPath());
            mpm.addFile(exported, null);
            new MissionPackageBuilder(null, mpm, mapView.getRootGroup()).build();
            // If the builder did not produce the package file, the raw icon zip goes through the
            // same kf.b call chain instead.
            if (mpFile.exists()) {
                new kf.b(mapView).a(mpFile).b();
            } else {
                // Fallback: send the raw zip
                new kf.b(mapView).a(exported).b();
            }
            // True only means the calls above threw nothing; it says nothing about later delivery.
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "iconset send failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * For example, a pilot icon with palette index 3 is named "pilot_" + the affiliation code +
     * "_3.png".
     */
    private static String iconFileName(boolean pilot, Affiliation aff, int paletteIndex) {
        String prefix = pilot ? "pilot_" : "drone_";
        return prefix + MarkerIcons.affiliationCode(aff) + "_" + paletteIndex + ".png";
    }

    /** Returns the URI of a pre-installed UserIcon, or of a PNG written to disk as fallback. */
    public static String getIconUri(boolean pilot, Affiliation aff, int paletteIndex) {
        String key = iconKey(pilot, aff, paletteIndex);
        String cached = iconPathCache.get(key);
        if (cached != null) return cached;

        // Try UserIcon lookup
        try {
            Context ctx = PluginPrefs.resolveMapContext(null);
            String path = UserIcon.b(key, ctx);
            if (path != null && !path.isEmpty()) {
                // Paths with the sqlite scheme are cached as they are; any other path is combined
                // with the file named by g.d, resolved under Databases/ when that name is
                // relative, and turned into a URI through bg.
                if (path.startsWith("sqlite://")) { cached = path; }
                else {
                    File f = new File(com.galdetix.android.icons.g.d);
                    if (!f.isAbsolute()) f = FileSystemUtils.getItem("Databases/" + com.galdetix.android.icons.g.d);
                    cached = new bg(f.getAbsolutePath(), path).c();
                }
            }
        } catch (Throwable ignored) {}

        // Reached with null when the lookup threw or found nothing, so the file fallback below
        // runs again on every such call because its URI is never cached.
        if (cached != null && !cached.isEmpty()) {
            iconPathCache.put(key, cached);
            return cached;
        }

        // Fallback: write PNG to disk as file:// URI
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "atak/dars/icons");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, iconFileName(pilot, aff, paletteIndex));
            // An existing file is reused without rendering it again, so a change to the icon
            // drawing does not reach files already written.
            if (!f.exists()) {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(renderIconBytes(pilot, aff, paletteIndex));
                }
            }
            return "file://" + f.getAbsolutePath();
        } catch (Exception e) {
            Log.w(LOG_TAG, "icon file failed: " + e.getMessage());
            // Null tells the caller that neither the icon store nor the file fallback produced a
            // URI.
            return null;
        }
    }

    private static String iconsetXml() {
        try {
            UserIconSet manifest = new UserIconSet();
            manifest.b(ICONSET_NAME);
            manifest.c(ICONSET_UID);
            manifest.b(ICONSET_VERSION);
            String xml = manifest.q();
            // The serialized manifest is used only if it contains the uid; otherwise the same
            // name, uid and version are written out by hand below.
            if (xml != null && xml.contains(ICONSET_UID)) return xml;
        } catch (Throwable ignored) {}
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n"
                + "<iconset version=\"" + ICONSET_VERSION + "\" name=\"" + ICONSET_NAME
                + "\" uid=\"" + ICONSET_UID + "\" skip_resize=\"false\"/>\n";
    }

    /** Installs the iconset on a background thread — skips if already installed at current version. */
    public static void installIconsetAsync(Context context) {
        Thread t = new Thread(() -> {
            try {
                Context mapCtx = PluginPrefs.resolveMapContext(context);
                com.galdetix.android.icons.g manager = com.galdetix.android.icons.g.a(mapCtx);
                // Check if already installed at current version
                UserIconSet existing = manager.a(ICONSET_UID, false, false);
                // If the stored version is the same or newer, the method returns before touching
                // the store.
                if (existing != null && existing.e() >= ICONSET_VERSION) {
                    Log.d(LOG_TAG, "iconset v" + existing.e() + " already installed");
                    return;
                }
                // Delete stale version
                if (existing != null) manager.b(existing);
                // Install new version
                UserIconSet set = new UserIconSet();
                set.b(ICONSET_NAME);
                set.c(ICONSET_UID);
                set.b(ICONSET_VERSION);
                manager.a(set);
                // Counts only the icons the manager accepted; the loop tries 2 × 3 ×
                // PALETTE.length icons, for example 48 when the palette has 8 entries.
                int added = 0;
                for (boolean pilot : new boolean[]{false, true}) {
                    for (Affiliation aff : AFFILIATIONS) {
                        for (int idx = 0; idx < CallsignFormatter.PALETTE.length; idx++) {
                            UserIcon icon = new UserIcon();
                            icon.b(ICONSET_UID);
                            icon.e(pilot ? FOLDER_PILOTS : FOLDER_DRONES);
                            icon.c(iconFileName(pilot, aff, idx));
                            byte[] png = renderIconBytes(pilot, aff, idx);
                            if (manager.a(icon, png)) added++;
                        }
                    }
                }
                Log.i(LOG_TAG, "installed iconset '" + ICONSET_NAME
                        + "' v" + ICONSET_VERSION + " (" + added + " icons)");
            } catch (Throwable e) {
                Log.w(LOG_TAG, "iconset install failed: " + e);
            }
        }, "dars-iconset");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Builds uid/folder/file name with the same folder and file name that installation gives each
     * icon, so getIconUri looks up exactly the stored entries.
     */
    public static String iconKey(boolean pilot, Affiliation aff, int paletteIndex) {
        return ICONSET_UID + "/" + (pilot ? FOLDER_PILOTS : FOLDER_DRONES)
                + "/" + iconFileName(pilot, aff, paletteIndex);
    }

    /**
     * Only these three affiliations are installed and exported.
     */
    private static final Affiliation[] AFFILIATIONS = {
            Affiliation.UNKNOWN, Affiliation.HOSTILE, Affiliation.FRIENDLY
    };

    private static byte[] renderIconBytes(boolean pilot, Affiliation aff, int paletteIndex) {
        int baseColor = MarkerIcons.affiliationColor(aff);
        // Index 0 uses the affiliation's own colour, so PALETTE[0] is never used as a colour;
        // other indexes take their palette entry, and the base colour is always passed as well.
        int color = paletteIndex > 0 ? CallsignFormatter.PALETTE[paletteIndex] : baseColor;
        return MarkerIcons.getIconBytes(pilot, ICON_SIZE, baseColor, color);
    }

    /**
     * Exports the iconset as a ZIP file. Structure:
     *   /sdcard/atak/export/DARS-Drone-Icons.zip
     *     iconset.xml
     *     Drones/drone_&lt;affiliation&gt;_&lt;index&gt;.png ...
     *     Pilots/pilot_&lt;affiliation&gt;_&lt;index&gt;.png ...
     */
    public static File exportIconsetZip() {
        try {
            // Each call overwrites the same zip file, because FileOutputStream truncates it.
            File exportDir = new File(Environment.getExternalStorageDirectory(), "atak/export");
            if (!exportDir.exists()) exportDir.mkdirs();
            File zip = new File(exportDir, "DARS-Drone-Icons.zip");
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
                // The manifest is written as the first entry, ahead of the icon folders.
                zos.putNextEntry(new ZipEntry("iconset.xml"));
                zos.write(iconsetXml().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
                for (boolean pilot : new boolean[]{false, true}) {
                    String folder = pilot ? FOLDER_PILOTS : FOLDER_DRONES;
                    for (Affiliation aff : AFFILIATIONS) {
                        for (int idx = 0; idx < CallsignFormatter.PALETTE.length; idx++) {
                            // Entry paths use the same Drones and Pilots folders as iconKey.
                            zos.putNextEntry(new ZipEntry(folder + "/" + iconFileName(pilot, aff, idx)));
                            zos.write(renderIconBytes(pilot, aff, idx));
                            zos.closeEntry();
                        }
                    }
                }
            }
            return zip;
        } catch (Exception e) {
            Log.w(LOG_TAG, "iconset zip failed: " + e.getMessage());
            return null;
        }
    }
}
