/*
 * Stand-in for the host app: a user icon set, a name, a uid and a version, written out as its
 * iconset XML.
 */
package com.galdetix.android.icons;

public class UserIconSet {

    private String name;
    private String uid;
    private int version;

    /** Sets the name. */
    public void b(String name) {
        this.name = name;
    }

    /** Sets the uid. */
    public void c(String uid) {
        this.uid = uid;
    }

    /** Sets the version. */
    public void b(int version) {
        this.version = version;
    }

    /** The version. */
    public int e() {
        return version;
    }

    String getUid() {
        return uid;
    }

    /** The set as iconset XML. */
    public String q() {
        return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<iconset version=\""
                + version + "\" name=\"" + name + "\" uid=\"" + uid + "\"/>\n";
    }
}
