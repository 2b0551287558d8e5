/*
 * Stand-in for the host app: how a feature is drawn.
 */
package com.galdetix.map.layer.feature.style;

public abstract class Style {
}
