/*
 * Receives push messages through the GCM client library and turns each one into a full-screen
 * AlimActivity alert. Registration stores the device id in ScriptInterface.regId for other screens
 * to read. onMessage keeps only messages that carry both "message" and "url" extras, and starts
 * the alert only while "push_onoff" in the "tkdsetting" preferences reads "1".
 */
package net.solrivo.alpsmarketnet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.plugin.lib.ScriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String TAG = "===GCMIntentService===";
	String c2dm_msg= null;

	public GCMIntentService() {
		super(SENDER_ID);
	}

	public void onReceive(Context context, Intent intent) {

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {

		// PreMainActivity compares this static field with "" before calling addAccount.
		ScriptInterface.regId = registrationId;

	}
	@Override
	protected void onUnregistered(Context context, String registrationId) {


	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		Log.i(TAG, "CONTEXT : = " + context);

		Bundle extras = intent.getExtras();

		// A push missing either key is dropped without any alert.
		if ( extras.getString("message") == null || extras.getString("url") == null ) {
			return;
		}


		String sendflag = "";
		if (extras != null) {
			if ( extras.getString("sendflag") == null ) {
				sendflag = "";
			}else{
				sendflag = extras.getString("sendflag");
			}

		}
		
		System.out.println("sendflag =======> "+ sendflag );

		// The setting defaults to "1", so alerts are shown until some other value is stored.
		if(getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("push_onoff", "1").toString().equals("1")){
			if (extras != null) {			
				try {
					JSONObject json = new JSONObject().put("event", "message");
					json.put("message", extras.getString("message"));


					Intent alimintent = new Intent(context,AlimActivity.class);
					alimintent.putExtra("msg",extras.getString("message"));
					alimintent.putExtra("url",extras.getString("url"));
					// NEW_TASK is required to start an activity from a service context.
					alimintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					context.startActivity(alimintent); 

				} catch (JSONException e) {
				}
			}
		}

	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);

	}
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}




}
