// Stand-in for the GCM client library's GCMBaseIntentService, written from this project's callers:
// hands each intent from the push service to the matching callback.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			// Every RECEIVE intent goes to onMessage here; the library's class first checks a
			// message_type extra and sends deleted-message notices to onDeletedMessages instead.
			onMessage(context, intent);
		}
		else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()))
		{
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			}
			else if (unregistered != null)
			{
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			}
			else if (error != null)
			{
				onError(context, error);
			}
		}
	}
}
