/*
 * Requests the live communication for one rule and turns the reply into a Bleep. writeRequest
 * posts the command, key, user and rule, and the reply arrives through the listener tagged
 * LIVE_COMM_REQUEST_STATE; parseResult reads that text and calls two Globals time helpers for the
 * beacon and rule.
 */
package com.ixdefen.bleep.command;

import android.content.Context;

import com.ixdefen.bleep.models.Bleep;
import com.ixdefen.bleep.models.Globals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveCommCommand extends HTTPCommand {
	
	public LiveCommCommand() {
		requestState = LIVE_COMM_REQUEST_STATE;
	}

	public void writeRequest(Context thisContext, String apikey, String userid, int ruleid){
		resetParams();
		addParam(APIKeyDefineCommand.COMMAND, URLCommand.LIVE_COMM_COMMAND);
		addParam(APIKeyDefineCommand.APIKEY, apikey);
		addParam(APIKeyDefineCommand.LIVE_USER_ID, userid);
		// makeJson sends every param as a string, so rule 12 goes out as "12".
		addParam(APIKeyDefineCommand.LIVE_RULE_ID, ruleid+"");
		
		context = thisContext;
		this.urlRequest = URLCommand.HOST_URL;
		super.request();
	}

	public Bleep parseResult(String strResponse) {
		try {
			JSONObject objMsg = new JSONObject(strResponse);
			String status = objMsg.optJSONObject(APIKeyDefineCommand.META).optString(APIKeyDefineCommand.STATUS);
			
			// Only a meta status equal to "TRUE", ignoring case, builds a Bleep; any other status
			// or a JSONException returns null.
			if (status.equalsIgnoreCase("TRUE")) {
				
				JSONObject dataObj = objMsg.optJSONObject(APIKeyDefineCommand.DATA);
				
				int ruleId = Integer.parseInt(dataObj.optString(APIKeyDefineCommand.LIVE_RESPONSE_RULE_ID));
				int beaconId = Integer.parseInt(dataObj.optString(APIKeyDefineCommand.LIVE_RESPONSE_BEACON_ID));
				// For beacon 5 and rule 12 the keys are "LIVE INT 5 RULE 12" here and "INT 5 RULE
				// 12" in the check below.
				Globals.eraseBeaconTime(context, "LIVE INT "+beaconId+" RULE "+ruleId);
				
				JSONArray arrComms = dataObj.optJSONArray(APIKeyDefineCommand.LIVE_RESPONSE_COMMUNICATION);
				// Only the first communication is used; an empty array makes get(0) throw a
				// JSONException, which returns null.
				JSONObject dataComm = (JSONObject) arrComms.get(0);
				String type = dataComm.optString(APIKeyDefineCommand.COMMUNICATION_TYPE);
				String attStr = dataComm.optString(APIKeyDefineCommand.COMMUNICATION_ATTRIBUTES);

				Globals.checkBeaconTimeInterval(context,"INT "+beaconId+" RULE "+ruleId,0,true);
				
				Bleep liveBleep = new Bleep();
				liveBleep.setType(type);
				liveBleep.setAtts(attStr);
				liveBleep.setBeaconId(beaconId);
				liveBleep.setRuleId(ruleId);
				return liveBleep;
				
			}  
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
