/*
 * Stand-in for the host app: one icon of a user icon set, at set uid / folder / file name.
 */
package com.galdetix.android.icons;

import android.content.Context;

public class UserIcon {

    private String setUid;
    private String folder;
    private String fileName;

    /**
     * The stored path of the icon at the given iconset path (set uid / folder / file name), or
     * null when the icon store holds no such icon.
     */
    public static String b(String iconsetPath, Context context) {
        return g.a(context).has(iconsetPath) ? iconsetPath : null;
    }

    /** Sets the uid of the set the icon belongs to. */
    public void b(String setUid) {
        this.setUid = setUid;
    }

    /** Sets the folder. */
    public void e(String folder) {
        this.folder = folder;
    }

    /** Sets the file name. */
    public void c(String fileName) {
        this.fileName = fileName;
    }

    String getPath() {
        return setUid + "/" + folder + "/" + fileName;
    }

    String getSetUid() {
        return setUid;
    }
}
