package net.solrivo.lib.qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Stack;

import net.solrivo.alpsmarketnet.R;

public class CategoryActivity extends Activity{

    private WebView main_web;
    
    private String content_url;
    
    private ProgressDialog dialog;
    
    private Stack<String> stack = new Stack<String>();
    
    private int backKeyCount = 0;
    
    Context ctx = this;    
    
    //등록된 컨텐츠 출력
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The title feature has to be requested before setContentView adds content to the window.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_play);
        // The dialog is shown before the WebView is configured, and it closes on its five-second
        // timer whether or not the page has finished loading.
        DialogProgress(false);
        main_web  = (WebView)findViewById(R.id.main_webview);
        WebSettings webSettings = main_web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setNeedInitialFocus(false);
        // Setting the agent to its own current value keeps the default user agent string.
        webSettings.setUserAgentString(webSettings.getUserAgentString());
        webSettings.setSaveFormData(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        // LOAD_NO_CACHE together with clearCache below makes each load fetch from the network
        // instead of a stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// EUC-KR is the charset used to decode pages that declare none.
		webSettings.setDefaultTextEncodingName("EUC-KR");
    
        Intent intent = getIntent();
   		content_url = intent.getStringExtra("content_url");
   		
   		main_web.loadUrl(content_url);
   		
   		main_web.setBackgroundColor(0);   
   		main_web.clearCache(true);
   		// The video-routing client set a few lines below replaces this plain client.
   		main_web.setWebViewClient(new WebViewClient());

   		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
   		main_web.setWebViewClient(new WebViewClient(){
   			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
   				// This is a substring test anywhere in the URL, so "clip.mp4?x=1" and
   				// "/a.avi/page" both go to the external player.
   				if(url.contains(".mp4") || url.contains(".3gp") || url.contains(".avi") || url.contains(".wmv")){
   					
   					//동영상은 외부 플레이어로 재생
   					Intent i = new Intent(Intent.ACTION_VIEW); 
   					Uri uri = Uri.parse(url); 
   					//set the data and type 
   					i.setDataAndType(uri, "video/*"); 
   					startActivity(i);
   				}else{
   					view.loadUrl(url);
   				}
				// Returning true means the app handled the URL itself, which is why the other
				// branch loads it into this same view explicitly.
				return true;
			}   			   			
		});         
   		
   		main_web.setWebChromeClient(new WebChromeClient(){
   			@Override
   			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				 
				// Returning true keeps the page's confirm() waiting until result.confirm() or
				// result.cancel() is called. Each button calls one of them, and
				// setCancelable(false) stops the dialog from closing without either.
				new AlertDialog.Builder(view.getContext())
				.setTitle(getResources().getString(R.string.alert_title))
				.setMessage(message)
				 
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				 
				public void onClick(DialogInterface dialog, int which) {
				  result.confirm();
				 }
				 
				})
				 
				.setNegativeButton(getResources().getString(R.string.cancle_button), new DialogInterface.OnClickListener() {
				  
				 public void onClick(DialogInterface dialog, int which) {
				    result.cancel();
				    dialog.dismiss();
				   }
				  
				})
				 
				.setCancelable(false)
				.create()
				.show();
				return true;

			}  
   		});
   		
   		main_web.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
	                // DOWN and UP share the focus request; returning false still lets the WebView
	                // handle the touch as a click or scroll.
	                switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                    if (!v.hasFocus()) {
	                        v.requestFocus();
	                    }
	                    break;
	                }

					return false;
				}   			
   		});
    }    

    /**
     * With close false it shows the dialog and posts a call with true 5000 ms later on this
     * thread's Handler. With close true it dismisses whatever dialog the field holds.
     */
    private void DialogProgress(boolean close){ //프로스 그레스바 처리
        if (close==false){
        	dialog = ProgressDialog.show(this, "",getResources().getString(R.string.category_loading), true);
    	    Handler mHandler =  new Handler();
    	    mHandler.postDelayed(new Runnable() {
    	    	public void run() {
    	    		DialogProgress(true);
    	    	}
    	    },5000);
        }else{
        	dialog.dismiss();
        }                                              
    }
    
    //backkey를 눌렀을때 처리 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the screen at once instead of stepping back through pages opened inside the
        // view.
        if (keyCode == KeyEvent.KEYCODE_BACK){
        	finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity when it closes before the
        // five seconds pass, and destroy releases the WebView.
        dialog.dismiss();
        main_web.destroy();        
    }      

}
