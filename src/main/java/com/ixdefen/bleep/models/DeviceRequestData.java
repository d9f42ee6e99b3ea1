/*
 * Request payload that describes the device, user, SDK and app to a server call, with every value
 * kept as a public String.
 */
package com.ixdefen.bleep.models;

public class DeviceRequestData extends RequestData {
    private static final long serialVersionUID = 1L;
    public String apikey;
    public String deviceinfo ;
    public String deviceuuid ;
    public String os;
    public String userid ;
    public String user_name;
    public String sdkversion;
    public String appversion;

    /**
     * Assigns the eight arguments to the fields in the order given; super() is implicit, so the
     * inherited context stays null.
     */
    public DeviceRequestData(String _apikey, String _deviceinfo, String _deviceuuid, String _os,
                             String _userid, String _user_name,
                             String _sdkversion, String _appversion) {
        this.apikey = _apikey;
        this.deviceinfo = _deviceinfo;
        this.deviceuuid = _deviceuuid;
        this.os = _os;
        this.userid = _userid;
        this.user_name = _user_name;
        this.sdkversion = _sdkversion;
        this.appversion = _appversion;
    }
}
