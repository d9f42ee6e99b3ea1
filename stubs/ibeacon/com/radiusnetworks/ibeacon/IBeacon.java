/*
 * Stand-in for the BLE beacon-scanning library (its radio can't be had here): one beacon sighting.
 * Written for this project from its callers; not the library's own code.
 */
package com.radiusnetworks.ibeacon;

/**
 * One sighting. The reported rssi is rssi * rssiM + rssiC; the accuracy, in metres, is the
 * log-distance path-loss estimate from txPower and that rssi, times accM plus accC.
 */
public class IBeacon {
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private static float rssiM = 1.0f;
    private static float rssiC = 0.0f;
    private static float accM = 1.0f;
    private static float accC = 0.0f;

    private String proximityUuid;
    private int major;
    private int minor;
    private int txPower;
    private int rssi;
    private double accuracy = -1;
    private int proximity = 0;

    public IBeacon() {
    }

    /**
     * A raw rssi of 0 means the radio gave no reading, so there is no distance estimate.
     */
    public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = Math.round(rssi * rssiM + rssiC);
        if (rssi != 0) {
            double estimate = Math.pow(10.0, (txPower - this.rssi) / (10.0 * PATH_LOSS_EXPONENT));
            accuracy = estimate * accM + accC;
            proximity = accuracy < 0.5 ? 1 : accuracy < 4.0 ? 2 : 3;
        }
    }

    public static void setRssiM(float value) { rssiM = value; }

    public static void setRssiC(float value) { rssiC = value; }

    public static void setAccM(float value) { accM = value; }

    public static void setAccC(float value) { accC = value; }

    public String getProximityUuid() { return proximityUuid; }

    public int getMajor() { return major; }

    public int getMinor() { return minor; }

    /** 1 immediate, 2 near, 3 far, 0 unknown. */
    public int getProximity() { return proximity; }

    public double getAccuracy() { return accuracy; }

    public int getRssi() { return rssi; }

    public int getTxPower() { return txPower; }
}
