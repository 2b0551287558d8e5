/*
 * Stand-in for the host app: a map group. It holds map items and child groups, knows its parent,
 * has a visibility flag and meta values, and can be walked item by item.
 */
package com.galdetix.android.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ak {

    /** Visits one item of a walk; returning true stops the walk. */
    public interface a {
        boolean a(am item);
    }

    private final String name;
    private final List<am> items = new CopyOnWriteArrayList<>();
    private final List<ak> groups = new CopyOnWriteArrayList<>();
    private final Map<String, Object> meta = new ConcurrentHashMap<>();
    private volatile ak parent;
    private volatile boolean visible = true;

    protected ak(String name) {
        this.name = name;
    }

    /** The direct child group with the given name, or null. */
    public ak c(String name) {
        for (ak g : groups) {
            if (g.name.equals(name)) return g;
        }
        return null;
    }

    /** Adds an item, taking it out of any group that held it before. */
    public void d(am item) {
        ak old = item.getGroup();
        if (old == this) return;
        if (old != null) old.g(item);
        items.add(item);
        item.setGroup(this);
    }

    /** Removes an item held by this group. */
    public void g(am item) {
        if (items.remove(item)) item.setGroup(null);
    }

    /** Adds a child group. */
    public void a(ak group) {
        if (group.parent != null) group.parent.b(group);
        groups.add(group);
        group.parent = this;
    }

    /** Removes a child group. */
    public void b(ak group) {
        if (groups.remove(group)) group.parent = null;
    }

    /** Removes every item of this group. */
    public void a() {
        for (am item : items) g(item);
    }

    /** Walks the items of this group and of every group under it; true when the visitor stopped. */
    public boolean a(a visitor) {
        for (am item : items) {
            if (visitor.a(item)) return true;
        }
        for (ak g : groups) {
            if (g.a(visitor)) return true;
        }
        return false;
    }

    /** The items this group holds directly. */
    public Collection<am> j() {
        return new ArrayList<>(items);
    }

    /** The parent group, or null for the root or a detached group. */
    public ak m() {
        return parent;
    }

    /** Whether the group is visible. */
    public boolean c() {
        return visible;
    }

    public void setMetaString(String key, String value) {
        meta.put(key, value);
    }

    public void setMetaBoolean(String key, boolean value) {
        meta.put(key, value);
    }
}
