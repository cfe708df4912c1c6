/*
 * Starts the bundled ZXing CaptureActivity to scan a code and passes the decoded text to
 * StampActivity as the "uri" extra, with "check" set to "qrcode". It shows no layout of its own
 * and finishes on any result for request code 0, scanned or not. The display size is written into
 * CameraManager's static frame limits so the scan frame can cover the whole screen.
 */
package net.solrivo.lib.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.camera.CameraManager;

import net.solrivo.lib.stamp.StampActivity;

public class barcode extends Activity {
	public String xCode;
	public String tel;
	public String app_type;
	public String app_name;
	public String search_field;
	public String search_str;
	public String cat;
	public String lat;
	public String lon;
    public String myNumber;
    public String imei;    
	public String str_url;
	DisplayMetrics dm = new DisplayMetrics();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("scan", "scan scan");
		try {
			//캡쳐 액티비티 호출
			Intent intent = new Intent(
					"com.google.zxing.client.android.SCAN");
			// setClass makes the intent target the bundled CaptureActivity directly, whatever the
			// action string says.
			intent.setClass(this, CaptureActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivityForResult(intent, 0);
		} catch (Exception e) {

		}
		//화면 해상도 부분
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// These static limits are set while this onCreate is still running, before the capture
		// screen's own onCreate starts.
		CameraManager.MAX_FRAME_HEIGHT = dm.heightPixels;
		CameraManager.MAX_FRAME_WIDTH = dm.widthPixels;
	}	

	//캡쳐된 URL 처리
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// SCAN_RESULT holds the decoded text, and toString on a String returns it
				// unchanged.
				String uri = intent.getStringExtra("SCAN_RESULT");
				uri = uri.toString();
				Log.i("uri", "uri : " + uri);
				// Finishing first keeps this blank activity off the back stack, so Back from
				// StampActivity does not land on it.
				finish();
				Intent i = new Intent(this, StampActivity.class);
				i.putExtra("uri", uri);
				i.putExtra("check", "qrcode");
				startActivity(i);
			} else {
				finish();
			}
		}		
	}

}
