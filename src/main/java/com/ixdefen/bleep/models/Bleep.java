/*
 * Wraps a detected IBeacon as a serializable snapshot and adds the rule and schedule data that
 * goes with it. The IBeacon constructor copies the radio readings into Bleep's own fields and
 * turns the numeric proximity into a word. The overridden getters then return those copies, so
 * values stay fixed at what was read at construction. The remaining fields start at the defaults
 * below and are filled through the plain setters. The copy constructor carries most of this state
 * into a new instance.
 */
package com.ixdefen.bleep.models;

import com.radiusnetworks.ibeacon.IBeacon;

import java.io.Serializable;

/**
 * Serializable lets a snapshot be stored or passed as a whole object; the readings it holds are
 * the fields declared here, not the superclass's.
 */
public class Bleep extends IBeacon implements Serializable {
    /**
     * Stays at this default until setBattLevel is called; the copy constructor carries it over.
     */
    protected float  battLevel = 1000;
    protected float  timeInt = 0;
    protected float  timeDur = 0;
    protected int    ruleId = 0;
    /**
     * The text is replaced by the IBeacon constructor; it survives only on instances built with
     * the no-arg constructor or copied from one.
     */
    protected String proxString = "who knows?";
    protected String type = "";
    protected String atts = "";
    protected String tag = "";
    protected int    beaconId = 0;
    protected int    isExit = 0;
    protected int    days = 0;
    protected String startDate = "";
    protected String endDate = "";
    protected String startTime = "";
    protected String endTime = "";
    protected int    isLive = 0;

    /**
     * These fields hold the snapshot that the overridden getters below return in place of the
     * superclass values.
     */
    protected String proximityUuid;
    protected int major;
    protected int minor;
    /**
     * Boxed, so both stay null after the no-arg constructor; getProximity and getAccuracy unbox
     * them and need an instance built from a beacon or a copy.
     */
    protected Integer proximity;
    protected Double accuracy;
    protected int rssi;
    protected int txPower;

    /**
     * Leaves the readings at zero or null and the rule fields at their defaults.
     */
    public Bleep() {

    }

    /**
     * Takes one reading of each beacon value at this moment; later changes to the source beacon
     * are not seen.
     */
    public Bleep( IBeacon beacon ) {
        this.proximityUuid = beacon.getProximityUuid();
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.proximity = beacon.getProximity();
        this.accuracy = beacon.getAccuracy();
        this.rssi = beacon.getRssi();
        this.txPower = beacon.getTxPower();
        // Unboxes proximity and maps the code to a word, for example 2 becomes "near"; any code
        // outside 0 to 3 falls to "unknown", the same as 0.
        switch (proximity) {
            case 0: proxString = "unknown";
                    break;
            case 1: proxString = "immediate";
                    break;
            case 2: proxString = "near";
                    break;
            case 3: proxString = "far";
                    break;
            default:proxString = "unknown";
                    break;
        }
    }

    /**
     * Copies the readings and the rule fields, but not days, the start and end dates and times, or
     * isLive, which keep their field defaults in the new instance.
     */
    public Bleep( Bleep copy ) {
        this.battLevel = copy.battLevel;
        this.timeInt   = copy.timeInt  ;
        this.timeDur   = copy.timeDur  ;
        this.ruleId    = copy.ruleId   ;
        this.proxString= copy.proxString;
        this.type      = copy.type     ;
        this.atts      = copy.atts     ;
        this.tag       = copy.tag      ;
        this.beaconId  = copy.beaconId ;
        this.isExit    = copy.isExit   ;
        this.proximityUuid = copy.proximityUuid;
        this.major = copy.major;
        this.minor = copy.minor;
        this.proximity = copy.proximity;
        this.accuracy = copy.accuracy;
        this.rssi = copy.rssi;
        this.txPower = copy.txPower;
    }

/**
 * Returns the value stored at construction, not one read from the superclass.
 */
@Override
public String getProximityUuid() {
    return proximityUuid;
}

@Override
public int getMajor() {
    return major;
}

@Override
public int getMinor() {
    return minor;
}

@Override
public int getProximity() {
    return proximity;
}

@Override
public double getAccuracy() {
    return accuracy;
}

@Override
public int getRssi() {
    return rssi;
}

@Override
public int getTxPower() {
    return txPower;
}

/**
 * Major is the only reading with a setter, so it is the only one that can change after
 * construction.
 */
public void setMajor(int newMajor) {
        major = newMajor;
}

    /**
     * The float getters and setters below only read and write the fields; nothing checks ranges or
     * units.
     */
    public float getBattLevel() {return battLevel; };

    public float getTimeInt() {return timeInt; };

    public float getTimeDur() {return timeDur; };

    public int getRuleId()    {return ruleId;  };

    public String getProxString() {return proxString;  };

    public String getType()    {return type;   };

    public String getAtts()    {return atts;   };

    public String getTag()     {return tag;    };

    public int getBeaconId()   {return beaconId; };

    /**
     * An int used as a flag, as are days and isLive; no code here limits its values.
     */
    public int getIsExit()     {return isExit; };

    public int getDays()       {return days; }

    public String getStartDate()    {return startDate; }

    public String getEndDate()    {return endDate; }

    public String getStartTime()    {return startTime; }

    public String getEndTime()    {return endTime; }

    public int getIsLive() { return isLive; };

    public void setBattLevel(float newBattLevel) {
        battLevel = newBattLevel;
    };

    public void setTimeInt(float newTimeInt) {
        timeInt = newTimeInt;
    };

    public void setTimeDur(float newTimeDur) {
        timeDur = newTimeDur;
     };

    public void setRuleId(int newRuleId) {
        ruleId = newRuleId;
    };

    public void setType(String newType) {
        type = newType;
    };

    public void setAtts(String newAtts) {
        atts = newAtts;
    };

    public void setTag(String newTag) {
        tag = newTag;
    };

    public void setBeaconId(int newBeaconId) {
        beaconId = newBeaconId;
     };

    public void setIsExit(int newIsExit) {
        isExit = newIsExit;
     };

    public void setDays(int newVal) {
        days = newVal;
     }

    public void setStartDate(String newVal) {
        startDate = newVal;
    }

    public void setEndDate(String newVal) {
        endDate = newVal;
    }

    public void setStartTime(String newVal) {
        startTime = newVal;
    }

    public void setEndTime(String newVal) {
        endTime = newVal;
    }

    public void setIsLive(int newVal) {
        isLive = newVal;
     }
}
