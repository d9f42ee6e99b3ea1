/*
 * Stand-in for the BLE beacon-scanning library (its radio can't be had here): what binds to it.
 * Written for this project from its callers; not the library's own code.
 */
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
}
