/*
 * Polls the remote RSSI every two seconds through the owner's command queue; the chain ends at the
 * first run that finds no GATT client or no link.
 */
package talvator.dars;

import android.bluetooth.BluetoothGatt;

class RssiPoller implements Runnable {
    final AdvertSettings owner;

    RssiPoller(AdvertSettings owner) {
        this.owner = owner;
    }

    @Override public void run() {
        if (owner.gatt == null || !owner.linkUp) return;
        owner.enqueueCommand(() -> {
            BluetoothGatt g = owner.gatt;
            // If the RSSI read cannot start, the queue is released at once; otherwise
            // onReadRemoteRssi releases it.
            boolean started = g != null && g.readRemoteRssi();
            if (!started) owner.onCommandDone();
        });
        owner.handler.postDelayed(this, 2000L);
    }
}
