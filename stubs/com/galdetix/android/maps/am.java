/*
 * Stand-in for the host app: a map item. It has a uid, the group that holds it, a visibility
 * flag, a type, a title and a map of meta values.
 */
package com.galdetix.android.maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class am {

    private final String uid;
    private final Map<String, Object> meta = new ConcurrentHashMap<>();
    private volatile ak group;
    private volatile boolean visible = true;
    private volatile String type;
    private volatile String title;

    protected am(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }

    public ak getGroup() {
        return group;
    }

    void setGroup(ak group) {
        this.group = group;
    }

    /** Takes the item out of the group that holds it. */
    public void removeFromGroup() {
        ak g = group;
        if (g != null) g.g(this);
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMetaString(String key, String fallback) {
        Object v = meta.get(key);
        return v instanceof String ? (String) v : fallback;
    }

    public void setMetaString(String key, String value) {
        put(key, value);
    }

    public boolean getMetaBoolean(String key, boolean fallback) {
        Object v = meta.get(key);
        return v instanceof Boolean ? (Boolean) v : fallback;
    }

    public void setMetaBoolean(String key, boolean value) {
        meta.put(key, value);
    }

    public double getMetaDouble(String key, double fallback) {
        Object v = meta.get(key);
        return v instanceof Double ? (Double) v : fallback;
    }

    public void setMetaDouble(String key, double value) {
        meta.put(key, value);
    }

    public long getMetaLong(String key, long fallback) {
        Object v = meta.get(key);
        return v instanceof Long ? (Long) v : fallback;
    }

    public void setMetaLong(String key, long value) {
        meta.put(key, value);
    }

    public int getMetaInteger(String key, int fallback) {
        Object v = meta.get(key);
        return v instanceof Integer ? (Integer) v : fallback;
    }

    public void removeMetaData(String key) {
        meta.remove(key);
    }

    private void put(String key, Object value) {
        if (value == null) meta.remove(key);
        else meta.put(key, value);
    }
}
