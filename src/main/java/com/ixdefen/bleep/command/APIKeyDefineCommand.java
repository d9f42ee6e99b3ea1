/*
 * Holds the string keys shared by the service: SharedPreferences entry names, and the JSON field
 * names of server requests and of the meta/data replies. Several groups reuse one text, such as
 * "userid" or "ID", so a key only has meaning in the object it is read from.
 */
package com.ixdefen.bleep.command;

public class APIKeyDefineCommand {

    //SharedPreference keys
    public static String SP_APP_PACKAGE_NAME = "appPackageName";
    /**
     * Keys from SP_ onward name SharedPreferences entries rather than JSON fields; SP_APIKEY
     * shares the text "apikey" with the request key APIKEY.
     */
    public static String SP_APIKEY = "apikey";
    public static String SP_USERID = "pUserId";
    public static String SP_RANDOMUSERID = "RandomlyAssignedUserId";
    public static String SP_USERNAME = "pUserName";
    public static String SP_REPORTSBATTLEVEL = "reportsBatteryLevel";
    public static String SP_SHOULDONLYLOGNEAREST = "shouldOnlyLogNearest";
    public static String SP_SHOULDONLYRESPONDTONEAREST = "shouldOnlyRespondToNearest";
    public static String SP_AUTOSTART = "autoStart";
    public static String SP_FORCEBMSSYNC = "forceBmsSync";
    public static String SP_TIMEBEFORECOUNTEDASOUT = "timeBeforeCountedAsOut";
    public static String SP_STICKINESS = "serviceStickiness";
    public static String SP_AMNESIA = "amnesia";
    public static String SP_RSSIM = "rssiM";
    public static String SP_RSSIC = "rssiC";
    public static String SP_ACCM = "accM";
    public static String SP_ACCC = "accC";
    public static String SP_WASMONITORINGREGIONS = "wasMonitoringRegions";

    /**
     * Top-level fields of a request body: TriggerCommand and LiveCommCommand send COMMAND with a
     * URLCommand value and APIKEY with the caller's key.
     */
    public static String COMMAND = "Command";
    public static String APIKEY = "apikey";
    /**
     * Used twice by TriggerCommand: as the preference name under which the last sync time is
     * saved, and as the request field that carries it back.
     */
    public static String LAST_SYNCED_TIME = "lastupdatedtime";
    public static String LOGS = "logs";

    //Entity Keys
    public static String USER_ID = "userid";
    public static String TIME = "time";
    public static String BEACONTAG = "beacontag";
    public static String BEACONID = "beaconid";
    public static String EXIT = "exit";

    // Response Keys
    public static String EXTRA_TYPE = "type";
    public static String EXTRA_VALUE = "value";
    /**
     * Each reply shown is read as an object whose META holds STATUS, CODE and MESSAGE and whose
     * DATA holds the payload; STATUS is compared as the text "TRUE" or "FALSE".
     */
    public static String META = "meta";
    public static String STATUS = "status";
    public static String MESSAGE = "message";
    public static String CODE = "code";
    public static String DATA = "data";

    // Message Content Keys
    public static String MSG_TYPE = "msgType";
    /**
     * Keys inside a message's content; MSG_CONTENT is the same text as MESSAGE above, so the two
     * are told apart only by which object they are read from.
     */
    public static String MSG_IMG = "imageLink";
    public static String MSG_IMGASP = "imageMode";
    public static String MSG_TITLE = "title";
    public static String MSG_CONTENT = "message";
    public static String MSG_NOTIF = "notifMsg";
    public static String MSG_APP_CFM = "cfmMsg";
    public static String MSG_APP_FAIL = "failMsg";
    public static String MSG_APP_INTENT = "a_intent";
    public static String MSG_APP_URI = "a_uri";
    public static String MSG_APP_EXTRAS = "a_extras";
    public static String MSG_MEDIA_URL = "url";
    public static String MSG_ATTS = "msgAttributes";

    //Save Device Request & Response keys
    public static String DEVICE_USER_ID = "userid";
    public static String DEVICE_USER_NAME = "name";
    public static String DEVICE_SDK_VERSION = "sdkversion";
    public static String DEVICE_OS = "os";
    public static String DEVICE_INFO = "deviceinfo";
    public static String DEVICE_UUID = "deviceuuid";
    public static String DEVICE_APP_VERSION = "appversion";

    //Live Communicaion Request & Response keys
    public static String LIVE_USER_ID = "userid";
    /**
     * The rule id goes out as a string, while the reply's RuleID and BeaconID are parsed with
     * Integer.parseInt.
     */
    public static String LIVE_RULE_ID = "ruleid";
    public static String LIVE_RESPONSE_BEACON_ID = "BeaconID";
    public static String LIVE_RESPONSE_RULE_ID = "RuleID";
    public static String LIVE_RESPONSE_COMMUNICATION = "Communication";

    //Details of Beacons are passed from server
    public static String BEACONS = "Beacons";
    /**
     * Read by TriggerCommand for each entry of the Beacons array; RuleIDs is an array that is
     * joined into one comma-separated string before storage.
     */
    public static String BEACON_ID = "ID";
    public static String BEACON_STATUS = "Status";
    public static String BEACON_DIS_UPPER_LIMIT = "DistanceUpperLimit";
    public static String BEACON_UUID = "UUID";
    public static String BEACON_MAJOR = "Major";
    public static String BEACON_MINOR = "Minor";
    public static String BEACON_DISTANCE = "Distance";
    public static String BEACON_BATTERY = "BatteryLevel";
    public static String BEACON_TAG = "Tag";
    public static String BEACON_RULEIDS = "RuleIDs";

    //Details of Rules are passed from server
    public static String RULES = "Rules";
    /**
     * Read for each entry of the Rules array; all are read as strings except Days and isLive,
     * which are read as integers defaulting to 0.
     */
    public static String RULE_ID = "ID";
    public static String RULE_STATUS = "Status";
    public static String RULE_COMMUNATION_ID = "CommunicationID";
    public static String RULE_DIS_UPPER_LIMIT = "DistanceUpperLimit";
    public static String RULE_DIS_LOWER_LIMIT = "DistanceLowerLimit";
    public static String RULE_TIME_INTERVAL = "TimeInterval";
    public static String RULE_TIME_DURATION = "TimeDuration";
    public static String RULE_EXIT = "Exit";
    public static String RULE_START_DATE = "StartDate";
    public static String RULE_END_DATE = "EndDate";
    public static String RULE_DAYS = "Days";
    public static String RULE_START_TIME = "StartTime";
    public static String RULE_END_TIME = "EndTime";
    public static String RULE_LIVE = "isLive";

    //Details of Communications are passed from server
    public static String COMMUNICATIONS = "Communications";
    /**
     * ID and Status repeat the beacon and rule key texts; Attributes is kept as one string,
     * whatever JSON it holds.
     */
    public static String COMMUNICATION_ID = "ID";
    public static String COMMUNICATION_STATUS = "Status";
    public static String COMMUNICATION_TYPE = "Type";
    public static String COMMUNICATION_ATTRIBUTES = "Attributes";

    //UUIDs passed from server
    public static String UUIDS = "UUIDs";

    public static String DB_SCHEMA_VERSION = "DBSchemaVersion";

}
