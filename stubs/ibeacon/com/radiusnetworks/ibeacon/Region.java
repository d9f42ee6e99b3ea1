/*
 * Stand-in for the BLE beacon-scanning library (its radio can't be had here): a beacon region.
 * Written for this project from its callers; not the library's own code.
 */
package com.radiusnetworks.ibeacon;

/**
 * A null part matches any value.
 */
public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() { return uniqueId; }

    public boolean matches(IBeacon beacon) {
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}
