/*
 * Stand-in for the host app: the result of a feature query, read one feature at a time.
 */
package com.galdetix.map.layer.feature;

public interface FeatureCursor {

    boolean moveToNext();

    Feature get();

    void close();
}
