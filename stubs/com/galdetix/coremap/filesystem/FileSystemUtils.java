/*
 * Stand-in for the host app: resolves a path under the host's data folder on external storage.
 */
package com.galdetix.coremap.filesystem;

import android.os.Environment;

import java.io.File;

public final class FileSystemUtils {

    private FileSystemUtils() {
    }

    /** The file or folder at the given path under the host's data folder. */
    public static File getItem(String path) {
        File root = new File(Environment.getExternalStorageDirectory(), "galdetix");
        return new File(root, path);
    }
}
