/*
 * Stand-in for the BLE beacon-scanning library (its radio can't be had here): region monitoring
 * callbacks. Written for this project from its callers; not the library's own code.
 */
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
