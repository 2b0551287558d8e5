/*
 * Stand-in for the host app: writes a mission package zip at the manifest's path: a manifest
 * listing the contents, each file, and the CoT of each map item found by uid under the group.
 */
package com.galdetix.android.missionpackage.file;

import com.galdetix.android.importexport.e;
import com.galdetix.android.maps.ak;
import com.galdetix.android.maps.am;
import com.galdetix.coremap.cot.event.CotEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MissionPackageBuilder {

    /** Told the path of the package once it is written. */
    public interface Callback {
        void onBuilt(String path);
    }

    private final Callback callback;
    private final MissionPackageManifest manifest;
    private final ak group;

    public MissionPackageBuilder(Callback callback, MissionPackageManifest manifest, ak group) {
        this.callback = callback;
        this.manifest = manifest;
        this.group = group;
    }

    /** Writes the package; false when it could not be written. */
    public boolean build() {
        StringBuilder xml = new StringBuilder("<MissionPackageManifest version=\"2\"><Configuration>"
                + "<Parameter name=\"name\" value=\"" + manifest.name + "\"/></Configuration><Contents>");
        File out = new File(manifest.path);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (File f : manifest.files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) zip.write(buf, 0, n);
                }
                zip.closeEntry();
                xml.append("<Content zipEntry=\"").append(f.getName()).append("\"/>");
            }
            for (String uid : manifest.mapItems) {
                am item = find(uid);
                CotEvent cot = item == null ? null : e.a(item);
                if (cot == null) continue;
                String entry = uid + "/" + uid + ".cot";
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(cot.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                xml.append("<Content zipEntry=\"").append(entry).append("\"/>");
            }
            xml.append("</Contents></MissionPackageManifest>");
            zip.putNextEntry(new ZipEntry("MANIFEST/manifest.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException ex) {
            out.delete();
            return false;
        }
        if (callback != null) callback.onBuilt(out.getPath());
        return true;
    }

    private am find(final String uid) {
        final am[] found = new am[1];
        group.a(new ak.a() {
            @Override
            public boolean a(am item) {
                if (!uid.equals(item.getUID())) return false;
                found[0] = item;
                return true;
            }
        });
        return found[0];
    }
}
