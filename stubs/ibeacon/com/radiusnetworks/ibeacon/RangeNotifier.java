/*
 * Stand-in for the BLE beacon-scanning library (its radio can't be had here): ranging callback.
 * Written for this project from its callers; not the library's own code.
 */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region);
}
