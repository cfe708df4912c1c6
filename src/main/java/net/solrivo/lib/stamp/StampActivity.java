/*
 * Decides where a stamp or scan result goes and opens the next screen. When "check" is "NFCCard"
 * (the default with no extra), or the scanned uri equals the service_url string, it requests the
 * stamp_add page with company, phone number and isAdd=Y in its WebView. It then opens MainActivity
 * on the stamp_list page for that number and finishes. Any other scanned text opens in
 * CategoryActivity as content_url.
 */
package net.solrivo.lib.stamp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Stack;

import net.solrivo.alpsmarketnet.MainActivity;
import net.solrivo.alpsmarketnet.R;
import net.solrivo.alpsmarketnet.VariableHandler;
import net.solrivo.lib.qrcode.CategoryActivity;

@SuppressLint("SetJavaScriptEnabled")
public class StampActivity extends Activity {
	
	WebView appView;
	String check = "NFCCard";
	String uri;
	String phoneNumber;
    private Stack<String> stack = new Stack<String>();
    private String isAdd = "Y";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_stamp);
		
        appView = (WebView) this.findViewById(R.id.stamp_webview);
                
        Intent intent = getIntent();
        
        if(intent.getStringExtra("check") != null){
        	check = intent.getStringExtra("check").toString();
        }

        // Closes whichever activity the shared static VariableHandler.tmpActivity field holds, so
        // that screen does not stay beneath this flow.
        if(VariableHandler.tmpActivity != null){
        	VariableHandler.tmpActivity.finish();
        }
        
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        // The number is joined into query strings as-is, so a null from getLine1Number becomes the
        // text "null".
        phoneNumber = telManager.getLine1Number();
        
        uri = intent.getStringExtra("uri");

		// barcode sends "qrcode", so scans always take the else branch.
		if(check.equals("NFCCard")){
					// The stamp_add request starts here, and the activity finishes just after
					// starting MainActivity.
					appView.loadUrl(getResources().getString(
							R.string.service_url)
							+ getResources().getString(R.string.stamp_add)
							+ "?company="+ getResources().getString(R.string.app_company) + "&phoneNum="
							+ phoneNumber + "&isAdd=" + isAdd);
					Intent tmp_intent = new Intent(this, MainActivity.class);
					tmp_intent.putExtra("url", getResources().getString(R.string.service_url)
										+ getResources().getString(R.string.stamp_list)	+ "?phoneNum=" + phoneNumber);
					tmp_intent.putExtra("alim", "stamp_action");
					tmp_intent.putExtra("info", "yes");					
					startActivity(tmp_intent);
					finish();
		}else{
			// Equality is exact, so a scan of the service URL with a trailing slash or extra query
			// goes to CategoryActivity instead.
			if (uri.equals(getResources().getString(R.string.service_url))) {				
				appView.loadUrl(uri + getResources().getString(R.string.stamp_add)	+ "?company=" + getResources().getString(R.string.app_company)
								+ "&phoneNum=" + phoneNumber + "&isAdd=" + isAdd);				
				
				Intent tmp_intent = new Intent(this, MainActivity.class);
				tmp_intent.putExtra("url", getResources().getString(R.string.service_url)
						+ getResources().getString(R.string.stamp_list)	+ "?phoneNum=" + phoneNumber);
				tmp_intent.putExtra("alim", "stamp_action");
				tmp_intent.putExtra("info", "yes");					
				startActivity(tmp_intent);
				finish();
			} else {
				startActivity(new Intent(this, CategoryActivity.class).putExtra("content_url", uri));
				finish();
			}
		}

        // finish() only marks the activity to close, so these settings still run after any branch
        // above.
        WebSettings settings = appView.getSettings();
		// The call in fixJellyBeanIssues exists only from Jelly Bean, and @TargetApi lets it
		// compile behind this version check.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			fixJellyBeanIssues(settings);
		}		
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true); 
		settings.setDefaultZoom(WebSettings.ZoomDensity.FAR); 
		settings.setLoadWithOverviewMode(true); // 한 화면에 크기 조절해서 보여주기
		settings.setUseWideViewPort(true); // 확대해서 보여주기
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void fixJellyBeanIssues(WebSettings settings) {
		try {
			// A NullPointerException here is only printed to standard output, and onCreate carries
			// on.
			settings.setAllowUniversalAccessFromFileURLs(true);
		} catch (NullPointerException e) {
			System.out.println("nullError : " + e.toString());
		}
	}
	
    /**
     * Back keeps the platform's default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }    	
}
