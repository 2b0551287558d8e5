/*
 * Stand-in for the host app: the user icon store, the icon sets and the image bytes of their
 * icons. It is kept in memory for the life of the process; d names its database file.
 */
package com.galdetix.android.icons;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class g {

    /** The icon database's file name. */
    public static String d = "iconsets.sqlite";

    private static final g INSTANCE = new g();

    private final Map<String, UserIconSet> sets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> icons = new ConcurrentHashMap<>();

    private g() {
    }

    public static g a(Context context) {
        return INSTANCE;
    }

    /** The set with the given uid, or null. */
    public UserIconSet a(String uid, boolean withIcons, boolean withImages) {
        return sets.get(uid);
    }

    /** Adds a set. */
    public void a(UserIconSet set) {
        sets.put(set.getUid(), set);
    }

    /** Deletes a set and its icons. */
    public void b(UserIconSet set) {
        sets.remove(set.getUid());
        for (String path : icons.keySet()) {
            if (path.startsWith(set.getUid() + "/")) icons.remove(path);
        }
    }

    /** Stores an icon of a set that is in the store; false otherwise. */
    public boolean a(UserIcon icon, byte[] image) {
        if (image == null || !sets.containsKey(icon.getSetUid())) return false;
        icons.put(icon.getPath(), image.clone());
        return true;
    }

    boolean has(String path) {
        return icons.containsKey(path);
    }
}
