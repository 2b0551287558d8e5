/*
 * Stand-in for the host app: a store of map features that can be queried.
 */
package com.galdetix.map.layer.feature;

import com.galdetix.map.layer.feature.geometry.Geometry;

public interface FeatureDataStore2 {

    /** What a query asks for. */
    class FeatureQueryParameters {
        public boolean visibleOnly;
        public Geometry spatialFilter;
        public int limit;
    }

    FeatureCursor queryFeatures(FeatureQueryParameters params) throws Exception;
}
