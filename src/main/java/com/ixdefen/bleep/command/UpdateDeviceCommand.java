/*
 * Builds and sends the device-update request: requestUpdateDevice copies each field of a
 * DeviceRequestData into named request parameters, sets the context and host URL, and hands off to
 * the inherited request(). parseDevice takes the response text and only logs it.
 */
package com.ixdefen.bleep.command;

import com.ixdefen.bleep.models.DeviceRequestData;

public class UpdateDeviceCommand extends HTTPCommand   {

    //constructor
    public UpdateDeviceCommand () {
        this.requestState = MEMBER_REQUEST_STATE;
    }

    /**
     * Parameters, context and URL are all filled in before super.request(), which is the final
     * step, so the request is sent with this call's values.
     */
    public void requestUpdateDevice(DeviceRequestData deviceRequestData){
        //reset param
        this.resetParams();
        this.addParam(APIKeyDefineCommand.COMMAND, URLCommand.UPDATE_DEVICE_COMMAND);
        this.addParam(APIKeyDefineCommand.APIKEY, deviceRequestData.apikey);
        this.addParam(APIKeyDefineCommand.DEVICE_INFO, deviceRequestData.deviceinfo);
        this.addParam(APIKeyDefineCommand.DEVICE_OS, deviceRequestData.os);
        this.addParam(APIKeyDefineCommand.DEVICE_SDK_VERSION, deviceRequestData.sdkversion);
        this.addParam(APIKeyDefineCommand.DEVICE_USER_ID, deviceRequestData.userid);
        this.addParam(APIKeyDefineCommand.DEVICE_USER_NAME, deviceRequestData.user_name);
        this.addParam(APIKeyDefineCommand.DEVICE_UUID, deviceRequestData.deviceuuid);
        this.addParam(APIKeyDefineCommand.DEVICE_APP_VERSION, deviceRequestData.appversion);
        this.context = deviceRequestData.context;
        this.urlRequest = URLCommand.HOST_URL;

        super.request();
    }

    /**
     * Does not parse or store anything; the response string only goes to logMeta.
     */
    public void parseDevice(String strResponse) {
        logMeta(strResponse);
    }
}
