/*
 * Stand-in for the host app: something the host disposes of when it is done with it.
 */
package atak.core;

public interface akb {

    void dispose();
}
