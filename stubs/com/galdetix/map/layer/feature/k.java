/*
 * Stand-in for the host app: a layer drawing the features of a feature store.
 */
package com.galdetix.map.layer.feature;

import com.galdetix.map.layer.Layer;

public interface k extends Layer {

    /** The layer's feature store. */
    FeatureDataStore2 a();
}
