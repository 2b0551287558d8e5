/*
 * Stand-in for the host app: a feature geometry (x is longitude, y is latitude).
 */
package com.galdetix.map.layer.feature.geometry;

public abstract class Geometry {
}
