/*
 * Stand-in for the host app: a handler for one CoT detail element. The three-argument a reads an
 * incoming detail element into the marker; the two-argument a adds the marker's detail to an
 * outgoing event's detail.
 */
package com.galdetix.android.cot;

import com.galdetix.android.maps.ar;
import com.galdetix.coremap.cot.event.CotDetail;
import com.galdetix.coremap.cot.event.CotEvent;

public interface i {

    void a(ar marker, CotEvent event, CotDetail detail);

    void a(ar marker, CotDetail detail);
}
