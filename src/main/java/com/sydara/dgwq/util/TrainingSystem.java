/*
 * Reads and saves a user's playback position for a video through WebServiceSystem, parsing each
 * JSON reply.
 */
package com.sydara.dgwq.util;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingSystem {
	public int getVideoPosition(int userPNo,int videoPNo){
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.getVideoPosition(userPNo, videoPNo);
		if (result.isSucc()) {
			JSONObject json;
			try {
				json = new JSONObject(result.getData().toString());
				// Returns 0 when the call fails or the reply lacks an integer "Position".
				return json.getInt("Position");
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		return 0;
	}
	
	public boolean addVideoPosition(int userPNo,int videoPNo,int position){
		WebServiceSystem man = new WebServiceSystem();
		ResultData result = man.addVideoPosition(userPNo, videoPNo, position);
		// Stays -1 unless a successful reply carries ErrorCode, so true means the service reported
		// 0.
		int errorCode = -1;
		if (result.isSucc()) {
			JSONObject json;
			try {
				json = new JSONObject(result.getData().toString());
				errorCode = json.getInt("ErrorCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		return errorCode==0;
	}
}
