/*
 * Shows a pushed message full screen, even over the lock screen, and posts a matching status-bar
 * notification under id 0. onCreate takes the text and link from the launch intent's "msg" and
 * "url" extras, or else falls back to the text last kept in VariableHandler.msgStr. It then builds
 * the notification and wires the two buttons. The view button opens MainActivity with the link and
 * the close button just closes; both clear VariableHandler.AppLive, which onCreate sets, and both
 * cancel the notification.
 */
package net.solrivo.alpsmarketnet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class AlimActivity extends Activity{
	private TextView tv;
	/**
	 * Starts empty and is set only from the "url" extra, so a launch without that extra passes ""
	 * on to MainActivity.
	 */
	private String loadUrl = "";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String msg = "";
		Intent intent=null;				
		intent=getIntent();
		
		i77_lib.update_badge(this, false);

		// These window flags let the alert wake the device and appear above the keyguard when a
		// push starts it while the phone is locked.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);



		// A launch with extras saves its message in VariableHandler.msgStr. A launch without
		// extras, such as a tap on the notification built below, whose intent carries none, shows
		// that saved message instead.
		if(intent.getExtras() != null) {
			if(intent.getExtras().getString("msg") != null)  {
				msg = intent.getExtras().getString("msg").toString();
				
				try {
					// If EUC_KR is not supported, the exception is only printed and msg keeps the
					// value it had at that point.
					msg = URLEncoder.encode(msg, "EUC_KR"); 
			        msg = URLDecoder.decode(msg, "EUC_KR"); 
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				
				
			}
			if(intent.getExtras().getString("url") != null)  {
				loadUrl = intent.getExtras().getString("url").toString();
			}
			
			// This runs even when "msg" is absent, so the saved text is then replaced with an
			// empty string.
			VariableHandler.msgStr = msg;
		}else{
			msg = VariableHandler.msgStr;
		}

		Log.d("getExtras_debug_msg", msg);
		Log.d("getExtras_debug_url", loadUrl);
		// Android needs window features requested before setContentView, so this call must stay
		// ahead of the next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alim);
		tv=(TextView)findViewById(R.id.msgView);
		tv.setText(msg);
		tv.setTextColor(Color.BLACK);
		
		
		String contentTitle = getResources().getString(R.string.title_activity_main);		
		String contentText = getResources().getString(R.string.alim_title);
		
		NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		
		notification.icon = R.drawable.push_icon;
		notification.tickerText = getResources().getString(R.string.alim_title); 
		notification.when = System.currentTimeMillis();
		
		notification.number = 0;
		
		// 소리 / 진동 설정에 따라 알림 기본값 지정
        if(getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("sound_onoff", "1").toString().equals("1") && getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("vibration_onoff", "1").toString().equals("0")) {
        	// Sound "1" with vibration "0" lands here. With both stored as "0", no branch matches,
        	// defaults stays 0 and the notification is silent. With neither key stored, both read
        	// "1" and the third branch gives DEFAULT_ALL.
        	notification.defaults |= Notification.DEFAULT_SOUND;
        }else if(getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("sound_onoff", "1").toString().equals("0") && getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("vibration_onoff", "1").toString().equals("1")) {
        	notification.defaults |= Notification.DEFAULT_VIBRATE;	
        }else if(getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("sound_onoff", "1").toString().equals("1") && getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("vibration_onoff", "1").toString().equals("1")){
        	notification.defaults |= Notification.DEFAULT_ALL;	
        }
		
		
		
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		
		// Tapping the notification reopens this activity with no extras, which takes the
		// VariableHandler.msgStr branch above and leaves loadUrl empty.
		Intent notificationIntent  = new Intent(this , AlimActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
		
		notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
		
		// Every alert uses id 0, so a new push replaces the previous notification, and the
		// cancel(0) calls in both button handlers remove it.
		mManager.notify(0, notification);
		
		VariableHandler.AppLive = true;
		addListenerOnButton();	


	}




	public void addListenerOnButton() {

		ImageButton viewButton = (ImageButton) findViewById(R.id.btn_view);
		ImageButton closeButton = (ImageButton) findViewById(R.id.btn_close);




		viewButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				VariableHandler.AppLive = false;

				// When VariableHandler.tmpActivity holds an activity, MainActivity is started with
				// alim "hide" and that held activity is finished after the start; otherwise alim
				// is "action".
				if(VariableHandler.tmpActivity == null){
					Intent uIntent = new Intent(AlimActivity.this, MainActivity.class);
					uIntent.putExtra("url",loadUrl);
					uIntent.putExtra("alim","action");
					uIntent.putExtra("info","no");
					startActivity(uIntent);
				}else{
					Intent uIntent = new Intent(AlimActivity.this, MainActivity.class);
					uIntent.putExtra("url",loadUrl);
					uIntent.putExtra("alim","hide");
					uIntent.putExtra("info","no");
					startActivity(uIntent);
					
					VariableHandler.tmpActivity.finish();
				}
				
				NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mManager.cancel(0);
				finish();

			}

		});




		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				VariableHandler.AppLive = false;
				NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mManager.cancel(0);
				finish();
				onBackPressed();

			}

		});


	}

}
