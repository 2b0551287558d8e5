/*
 * Stand-in for the host app: the URI of an icon held in an icon database file.
 */
package com.galdetix.android.maps;

import android.net.Uri;

public class bg {

    private final String dbPath;
    private final String iconPath;

    public bg(String dbPath, String iconPath) {
        this.dbPath = dbPath;
        this.iconPath = iconPath;
    }

    /** The icon's URI: the database file, with the icon's path as its query. */
    public String c() {
        return "sqlite://" + dbPath + "?icon=" + Uri.encode(iconPath);
    }
}
