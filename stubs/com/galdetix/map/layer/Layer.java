/*
 * Stand-in for the host app: a map layer.
 */
package com.galdetix.map.layer;

public interface Layer {

    boolean isVisible();

    String getName();
}
