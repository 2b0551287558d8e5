/*
 * Stand-in for the host app: holder of the action interface of a map menu item.
 */
package atak.core;

public final class akj {

    private akj() {
    }

    /** A menu item's action: a(target) tells whether it applies, b(target) carries it out. */
    public interface a {
        boolean a(Object target);

        void b(Object target);
    }
}
