/*
 * Forwards Google Cloud Messaging callbacks to the Unity side through
 * UnityPlayer.UnitySendMessage. A push message's title, msg, type, code and optional info extras
 * are packed into one JSON object for the AndroidMgr object's NotiReceived method. A new
 * registration id goes to MsgReceived. Errors and unregistration are only logged.
 */
package com.dortabex.liveball;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
	@Override
	protected void onError(Context context, String errorId)
	{
		Log.e("tuby", "onError : " + errorId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		JSONObject jObject = new JSONObject();
		try
		{
			// A missing extra gives null, and org.json's put with a null value leaves the key out.
			jObject.put("title", intent.getExtras().getString("title"));
			jObject.put("msg",	 intent.getExtras().getString("msg"));
			jObject.put("type",	 intent.getExtras().getString("type"));
			jObject.put("code",	 intent.getExtras().getString("code"));
			
			// Only an "info" extra longer than two characters is parsed, so a missing one, "{}"
			// and shorter are skipped.
			if(intent.getExtras().getString("info") != null && intent.getExtras().getString("info").length() > 2)
			{
				// A malformed info string throws JSONException, which logs and drops the whole
				// message without notifying Unity.
				JSONObject tobj = new JSONObject( intent.getExtras().getString("info") );
				jObject.put("info",	tobj);
			}
		}
		catch(JSONException e)
		{
			Log.e("tuby", "JSONException : " + e.getMessage());
			return;
		}
		
		try
		{
			// The catch means a message arriving while the Unity player is not running is logged
			// instead of ending the service.
			UnityPlayer.UnitySendMessage("AndroidMgr", "NotiReceived", jObject.toString());
		}
		catch(Exception e)
		{
			Log.i("unity", "liveball was shut down");
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i("tuby", "onRegistered : " + registrationId);
		// This is the same MsgReceived method that RegisterGCM in MainActivity uses for an already
		// stored id.
		UnityPlayer.UnitySendMessage("AndroidMgr", "MsgReceived", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i("tuby", "onUnregistered : " + registrationId);
	}
}
