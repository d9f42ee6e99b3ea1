package com.ixdefen.bleep.command;

import android.util.Log;

import com.ixdefen.bleep.models.DetectRequestData;

import org.json.JSONException;
import org.json.JSONObject;

public class DetectCommand extends HTTPCommand {

    public DetectCommand() {
        requestState = DETECT_REQUEST_STATE;
    }

    /**
     * Posts strJson as the body unchanged. The params list is not used here.
     */
    public void requestDetect(DetectRequestData requestData, String strJson) {

        String urlRequest = URLCommand.HOST_URL;
        context = requestData.context;
        this.urlRequest = urlRequest;
        super.requestJsonArray(strJson);

    }

    public void parseDetect(String strResponse) {
        try {
            JSONObject meta = new JSONObject(strResponse).getJSONObject(APIKeyDefineCommand.META);
            Log.i("DetectCommand", meta.optString(APIKeyDefineCommand.STATUS) + ": " + meta.optString(APIKeyDefineCommand.MESSAGE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
