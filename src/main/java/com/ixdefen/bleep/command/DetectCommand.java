/*
 * Posts a caller-built JSON body to the host endpoint under DETECT_REQUEST_STATE and logs the meta
 * status and message of the reply.
 */
package com.ixdefen.bleep.command;

import com.ixdefen.bleep.models.DetectRequestData;

public class DetectCommand extends HTTPCommand {

    public DetectCommand() {
        requestState = DETECT_REQUEST_STATE;
    }

    /**
     * strJson is sent as-is; requestData only supplies the context.
     */
    public void requestDetect(DetectRequestData requestData, String strJson) {

        context = requestData.context;
        this.urlRequest = URLCommand.HOST_URL;
        super.requestJsonArray(strJson);

    }

    public void parseDetect(String strResponse) {
        logMeta(strResponse);
    }

}
