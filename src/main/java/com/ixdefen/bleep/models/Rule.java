/*
 * Plain record of one rule: timing, distance limits, linked communication id and schedule, all as
 * strings except days and isLive.
 */
package com.ixdefen.bleep.models;

public class Rule {
    public String id;
    public String status;
    public String timeInterval;
    public String timeDuration;
    public String disLowerLimit;
    public String disUpperLimit;
    public String communicationId;
    public String exit;
    public int days;
    public String startDate;
    public String endDate;
    public String startTime;
    public String endTime;
    public int isLive;
}
