/*
 * Stand-in for the host app: a map item that owns a map group of its own.
 */
package atak.core;

import com.galdetix.android.maps.ak;

public interface kb {

    ak getChildMapGroup();
}
