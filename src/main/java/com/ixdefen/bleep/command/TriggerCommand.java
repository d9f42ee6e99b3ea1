/*
 * Fetches beacon, rule, communication and UUID data from the server and stores it. requestTrigger
 * posts the API key and retrieval command, adding the last sync time when one is saved; the reply
 * reaches the listener tagged TRIGGER_REQUEST_STATE, and parseTrigger inserts each record through
 * Globals.sAccDatabase, saves a new sync time and compares the received UUIDs with Globals.pUUIDs.
 * Its integer result tells the caller how monitored regions should change.
 */
package com.ixdefen.bleep.command;

import com.ixdefen.bleep.models.Beacon;
import com.ixdefen.bleep.models.Communication;
import com.ixdefen.bleep.models.Globals;
import com.ixdefen.bleep.models.Rule;
import com.ixdefen.bleep.models.TriggerRequestData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerCommand extends HTTPCommand {

	public TriggerCommand() {
		requestState = TRIGGER_REQUEST_STATE;
	}

	public void requestTrigger(TriggerRequestData requestData) {
		
		resetParams();
		addParam(APIKeyDefineCommand.APIKEY, requestData.apikey);
		addParam(APIKeyDefineCommand.COMMAND, URLCommand.TRIGGER_RETRIEVAL_COMMAND);
		
		String lastSyncedTime = Globals.loadString(requestData.context, APIKeyDefineCommand.LAST_SYNCED_TIME);
		// The last sync time is added only when the saved value is non-empty; otherwise the
		// request carries no time field.
		if (!lastSyncedTime.equalsIgnoreCase("")) {
			addParam(APIKeyDefineCommand.LAST_SYNCED_TIME, lastSyncedTime);
		}
		
		context = requestData.context;
		this.urlRequest = URLCommand.HOST_URL;
		super.request();
	}

	/**
	 * Returns a region action code: 0 for nothing to change, 1, 2 or 3 from the UUID comparison
	 * below, and 4 for meta code 893; a JSONException returns whatever was set so far, which
	 * before the UUID step is 0.
	 */
	public int parseTrigger(String strResponse) {

		int whatNeedsToBeDone = 0;
		
		try {
			JSONObject rootData = new JSONObject(strResponse);
			int statusCode = rootData.optJSONObject(APIKeyDefineCommand.META).optInt(APIKeyDefineCommand.CODE);
			String statusBoolText = rootData.optJSONObject(APIKeyDefineCommand.META).optString(APIKeyDefineCommand.STATUS);
			
			// Checked before status, so code 893 returns 4 even when status is "TRUE".
			if (statusCode == 893) {
				return 4;
			}
			
			// Code 700 or a "FALSE" status stops before any storage, leaving the saved sync time
			// unchanged.
			if (statusCode == 700 || statusBoolText.equalsIgnoreCase("FALSE")) {
				return 0;
			}
			
			JSONObject dataObj = rootData.optJSONObject(APIKeyDefineCommand.DATA);
			
			// The new sync time is saved before any record is inserted, so a later failure in the
			// loops still moves the next request's time forward.
			Globals.saveString(context, APIKeyDefineCommand.LAST_SYNCED_TIME, Globals.getCurrentDateTimeAsString());
			
			JSONArray arrBeacons = dataObj.optJSONArray(APIKeyDefineCommand.BEACONS);
			for(int i=0; i < arrBeacons.length(); i++) {
				Beacon tmpBeacon = new Beacon();
				JSONObject objBeacon = arrBeacons.optJSONObject(i);
				tmpBeacon.id = objBeacon.optString(APIKeyDefineCommand.BEACON_ID);
				tmpBeacon.status = objBeacon.optString(APIKeyDefineCommand.BEACON_STATUS);
				tmpBeacon.distanceUpperLimit = objBeacon.optString(APIKeyDefineCommand.BEACON_DIS_UPPER_LIMIT);
				tmpBeacon.uuid = objBeacon.optString(APIKeyDefineCommand.BEACON_UUID);
				tmpBeacon.major = objBeacon.optString(APIKeyDefineCommand.BEACON_MAJOR);
				tmpBeacon.minor = objBeacon.optString(APIKeyDefineCommand.BEACON_MINOR);
				tmpBeacon.battery = objBeacon.optString(APIKeyDefineCommand.BEACON_BATTERY);
				tmpBeacon.tag = objBeacon.optString(APIKeyDefineCommand.BEACON_TAG) ;

				JSONArray arrRuleIDs = objBeacon.optJSONArray(APIKeyDefineCommand.BEACON_RULEIDS);
				// Rule ids are joined with ", " and no trailing separator: ["3","7"] gives "3, 7",
				// one id gives "3", an empty array gives "".
				tmpBeacon.ruleIds = "";
				for(int j=0; j < arrRuleIDs.length(); j++) {
					if (j == arrRuleIDs.length() - 1) {
						tmpBeacon.ruleIds = tmpBeacon.ruleIds + arrRuleIDs.optString(j);
					} else {
						tmpBeacon.ruleIds = tmpBeacon.ruleIds + arrRuleIDs.optString(j) + ", ";
					}
				}
				
				// The id text must be numeric; Integer.parseInt throws NumberFormatException
				// otherwise, which the JSONException catch does not handle.
				Globals.sAccDatabase.insertBeacons(Integer.parseInt(tmpBeacon.id), tmpBeacon.status, tmpBeacon.distanceUpperLimit, tmpBeacon.uuid, tmpBeacon.major, tmpBeacon.minor, tmpBeacon.battery, tmpBeacon.tag, tmpBeacon.ruleIds);
				
			}
			
			JSONArray arrRules = dataObj.optJSONArray(APIKeyDefineCommand.RULES);
			for(int i=0; i < arrRules.length(); i++) {
				Rule tmpRule = new Rule();
				JSONObject objRule = arrRules.optJSONObject(i);
				tmpRule.id = objRule.optString(APIKeyDefineCommand.RULE_ID);
				tmpRule.status = objRule.optString(APIKeyDefineCommand.RULE_STATUS);
				tmpRule.communicationId = objRule.optString(APIKeyDefineCommand.RULE_COMMUNATION_ID);
				tmpRule.disUpperLimit = objRule.optString(APIKeyDefineCommand.RULE_DIS_UPPER_LIMIT);
				tmpRule.disLowerLimit = objRule.optString(APIKeyDefineCommand.RULE_DIS_LOWER_LIMIT);
				tmpRule.timeInterval = objRule.optString(APIKeyDefineCommand.RULE_TIME_INTERVAL) ;
				tmpRule.timeDuration = objRule.optString(APIKeyDefineCommand.RULE_TIME_DURATION);
				tmpRule.exit = objRule.optString(APIKeyDefineCommand.RULE_EXIT);
				tmpRule.startDate = objRule.optString(APIKeyDefineCommand.RULE_START_DATE);
				tmpRule.endDate = objRule.optString(APIKeyDefineCommand.RULE_END_DATE);
				// Days and isLive are read as integers, defaulting to 0 when missing or not
				// numeric.
				tmpRule.days = objRule.optInt(APIKeyDefineCommand.RULE_DAYS);
				tmpRule.startTime = objRule.optString(APIKeyDefineCommand.RULE_START_TIME);
				tmpRule.endTime = objRule.optString(APIKeyDefineCommand.RULE_END_TIME);
				tmpRule.isLive = objRule.optInt(APIKeyDefineCommand.RULE_LIVE);
				
				Globals.sAccDatabase.insertRules(Integer.parseInt(tmpRule.id), tmpRule.status, tmpRule.communicationId, tmpRule.disUpperLimit, tmpRule.disLowerLimit, tmpRule.timeInterval, tmpRule.timeDuration, tmpRule.exit, tmpRule.startDate, tmpRule.endDate, tmpRule.days, tmpRule.startTime, tmpRule.endTime, tmpRule.isLive);
			}

			JSONArray arrCommunications = dataObj.optJSONArray(APIKeyDefineCommand.COMMUNICATIONS);
			for(int i=0; i < arrCommunications.length(); i++) {
				Communication tmpCommunication = new Communication();
				JSONObject objCommunication = arrCommunications.optJSONObject(i);
				tmpCommunication.id = objCommunication.optString(APIKeyDefineCommand.COMMUNICATION_ID);
				tmpCommunication.status = objCommunication.optString(APIKeyDefineCommand.COMMUNICATION_STATUS);
				tmpCommunication.type = objCommunication.optString(APIKeyDefineCommand.COMMUNICATION_TYPE);
				tmpCommunication.attributes = objCommunication.optString(APIKeyDefineCommand.COMMUNICATION_ATTRIBUTES);
				
				Globals.sAccDatabase.insertCommunications(Integer.parseInt(tmpCommunication.id), tmpCommunication.status, tmpCommunication.type, tmpCommunication.attributes);
			}

			JSONArray arrUUIDs = dataObj.optJSONArray(APIKeyDefineCommand.UUIDS);
			int arrUUIDsLength = arrUUIDs.length();
			
			// An empty UUID list changes nothing: Globals.pUUIDs stays as it was and the result
			// stays 0.
			if (arrUUIDsLength > 0) {
				String newpUUIDs[] = new String[arrUUIDsLength];
				for (int i=0; i<arrUUIDsLength; i++) {
					newpUUIDs[i] = arrUUIDs.optString(i);
				}
				
				if (newpUUIDs.length == 0) {
					if (Globals.pUUIDs.length > 0) {
						whatNeedsToBeDone = 3; // remove all monitored regions
					} else {
						whatNeedsToBeDone = 0; // currently nothing registered
					}
				} else if (newpUUIDs.length == 1) {					
					if (Globals.pUUIDs.length == 0) {
						whatNeedsToBeDone = 1; // create only one region
					} else if (Globals.pUUIDs.length == 1) {
						if (!newpUUIDs[0].equalsIgnoreCase(Globals.pUUIDs[0])) {
							whatNeedsToBeDone = 2; // remove all monitored regions, and create only one region
						} else {
							// Do nothing
						}
					} else if (Globals.pUUIDs.length > 1) {
						whatNeedsToBeDone = 2; // remove all monitored regions, and create only one region
					}
				} else { // More than 1 UUIDs
					if (Globals.pUUIDs.length == 0) {
						whatNeedsToBeDone = 1; // create only one region
					} else if (Globals.pUUIDs.length == 1) {
						whatNeedsToBeDone = 2; // remove all monitored regions, and create only one region
					}
				}
				
				// The new list replaces Globals.pUUIDs and is persisted under "uuids" before the
				// action code is returned.
				Globals.pUUIDs = newpUUIDs;
				Globals.saveStringArray(context, Globals.pUUIDs, "uuids");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return whatNeedsToBeDone;
	}

}
