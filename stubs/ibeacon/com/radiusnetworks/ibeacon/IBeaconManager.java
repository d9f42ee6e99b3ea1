/*
 * Stand-in for the BLE beacon-scanning library (its radio can't be had here): the manager that a
 * consumer binds to. No radio scans; a run or a test hands each scan's sightings to
 * onScan. Written for this project from its callers; not the library's own code.
 */
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IBeaconManager {
    private static IBeaconManager instance;

    private Context context;
    private IBeaconConsumer consumer;
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;
    private final Map<String, Region> monitoredRegions = new LinkedHashMap<String, Region>();
    private final Set<String> regionsInside = new HashSet<String>();
    private final Map<String, Region> rangedRegions = new LinkedHashMap<String, Region>();

    /**
     * One manager per process; each call keeps the caller's context, which is used only later.
     */
    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Throws when the device has no Bluetooth LE; otherwise tells whether Bluetooth is on.
     */
    public boolean checkAvailability() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new RuntimeException("Bluetooth LE not supported by this device");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The connection arrives on the main looper after the caller returns, as a service connection
     * does.
     */
    public void bind(final IBeaconConsumer consumer) {
        this.consumer = consumer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (IBeaconManager.this.consumer == consumer) {
                    consumer.onIBeaconServiceConnect();
                }
            }
        });
    }

    public void unBind(IBeaconConsumer consumer) {
        if (this.consumer == consumer) {
            this.consumer = null;
        }
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.put(region.getUniqueId(), region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        monitoredRegions.remove(region.getUniqueId());
        regionsInside.remove(region.getUniqueId());
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.put(region.getUniqueId(), region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        checkBound();
        rangedRegions.remove(region.getUniqueId());
    }

    /**
     * Hands over one scan's sightings, as the radio would. Each monitored region is entered when a
     * sighting first matches it and exited when no sighting of a scan matches it; each ranged
     * region then gets the sightings that match it. Nothing is reported while unbound.
     */
    public void onScan(Collection<IBeacon> sightings) {
        if (consumer == null) {
            return;
        }
        for (Region region : new ArrayList<Region>(monitoredRegions.values())) {
            boolean seen = !matching(sightings, region).isEmpty();
            boolean wasInside = regionsInside.contains(region.getUniqueId());
            if (seen && !wasInside) {
                regionsInside.add(region.getUniqueId());
                if (monitorNotifier != null) {
                    monitorNotifier.didEnterRegion(region);
                    monitorNotifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
                }
            } else if (!seen && wasInside) {
                regionsInside.remove(region.getUniqueId());
                if (monitorNotifier != null) {
                    monitorNotifier.didExitRegion(region);
                    monitorNotifier.didDetermineStateForRegion(MonitorNotifier.OUTSIDE, region);
                }
            }
        }
        for (Region region : new ArrayList<Region>(rangedRegions.values())) {
            if (rangeNotifier != null) {
                rangeNotifier.didRangeBeaconsInRegion(matching(sightings, region), region);
            }
        }
    }

    private List<IBeacon> matching(Collection<IBeacon> sightings, Region region) {
        List<IBeacon> matches = new ArrayList<IBeacon>();
        for (IBeacon beacon : sightings) {
            if (region.matches(beacon)) {
                matches.add(beacon);
            }
        }
        return matches;
    }

    private void checkBound() throws RemoteException {
        if (consumer == null) {
            throw new RemoteException("not bound to the beacon service");
        }
    }
}
