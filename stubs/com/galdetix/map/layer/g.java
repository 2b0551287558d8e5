/*
 * Stand-in for the host app: a layer made of other layers.
 */
package com.galdetix.map.layer;

import java.util.List;

public interface g extends Layer {

    /** The layers it holds. */
    List<Layer> f();
}
