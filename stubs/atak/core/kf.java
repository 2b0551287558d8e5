/*
 * Stand-in for the host app: sending files to other devices. b collects a file and b() hands it
 * to the host's sender through AtakBroadcast (action SEND_FILE, extra "filepath").
 */
package atak.core;

import android.content.Intent;

import com.galdetix.android.ipc.AtakBroadcast;
import com.galdetix.android.maps.MapView;

import java.io.File;

public final class kf {

    public static final String SEND_FILE = "com.galdetix.android.SEND_FILE";

    private kf() {
    }

    /** Sends one file. */
    public static final class b {
        private final MapView mapView;
        private File file;

        public b(MapView mapView) {
            this.mapView = mapView;
        }

        /** Sets the file to send. */
        public b a(File file) {
            this.file = file;
            return this;
        }

        /** Sends the file. */
        public void b() {
            AtakBroadcast.getInstance().sendBroadcast(
                    new Intent(SEND_FILE).putExtra("filepath", file.getAbsolutePath()));
        }
    }
}
