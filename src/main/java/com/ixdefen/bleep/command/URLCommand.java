/*
 * Holds the JSON endpoint every shown command posts to, its bare host name, the texts sent in the
 * Command field, and a fixed UUID string.
 */
package com.ixdefen.bleep.command;

public class URLCommand {

    public static String HOST_URL = "https://bms.service.example/apiservice/JSONCommand";
    public static String REACH_URL = "bms.service.example";

	public static String TRIGGER_RETRIEVAL_COMMAND = "TRIGGER RETRIEVAL";
	public static String DETECT_BEACON_COMMAND = "DETECT BEACON";
    public static String UPDATE_DEVICE_COMMAND = "UPDATE DEVICE";
    public static String LIVE_COMM_COMMAND = "GET LIVE COMMUNICATION";
    public static String defaultUUID = "E6B82B2D-436B-4B96-9E3E-F2B1EA2AA8FB";

}
