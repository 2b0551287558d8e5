/*
 * Stand-in for the host app: what a mission package holds: its name, the path of the zip to
 * write, files, and map items by uid.
 */
package com.galdetix.android.missionpackage.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MissionPackageManifest {

    String name;
    String path;
    final List<File> files = new ArrayList<>();
    final List<String> mapItems = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Adds a file; the attachment uid ties it to a map item, or is null. */
    public void addFile(File file, String attachmentUid) {
        files.add(file);
    }

    /** Adds the map item with the given uid. */
    public void addMapItem(String uid) {
        mapItems.add(uid);
    }
}
