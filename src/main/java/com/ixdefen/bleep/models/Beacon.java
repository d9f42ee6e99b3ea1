/*
 * Plain record of one beacon, with every field kept as a public String and no logic.
 */
package com.ixdefen.bleep.models;

public class Beacon {
    public String id;
    public String uuid;
    public String major;
    public String minor;
    public String distanceUpperLimit;
    public String ruleIds;
    public String battery;
    public String tag;
    public String status;
}
