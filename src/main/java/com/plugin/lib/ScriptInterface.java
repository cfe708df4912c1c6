/*
 * Exposes methods to WebView JavaScript (those marked @JavascriptInterface) plus native helpers,
 * all sharing static fields, so every instance sees the same url, email, phone number, MAC address
 * and regId. Native code fills device values through setMacAddr, setGmail and setPhoneNumber, and
 * the request methods read these statics when they start an HttpServiceTask or HttpServiceTaskRef.
 * Several methods overwrite the shared url before sending, so a later request sees whichever value
 * was written last. The page can also store upload form details, a back flag, a reload URL and SMS
 * or mail targets for native code to read, and can show alert dialogs. Methods without a context
 * parameter use VariableHandler.tmpActivity, which must be set first.
 */
package com.plugin.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Patterns;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import net.solrivo.alpsmarketnet.MainActivity;
import net.solrivo.alpsmarketnet.R;
import net.solrivo.alpsmarketnet.VariableHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ScriptInterface {

	public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static String url = "";
	public static String paramUrl = "";
	public static String regId = "";
	public static String userId = "";
	public static String phoneNumber = "";
	public static String macAddr = "";
	public static String email = "";
	/**
	 * Shared reply slot written by getAccountCheck; the HttpServiceInterface overloads use their
	 * own local variable of the same name instead.
	 */
	public static String result = "";
	/**
	 * Stays "0" until the page calls setBackFlag; native code reads it through getBackFlag.
	 */
	public static String backflag = "0";
	public static String smsNumber = "";
	public static String toMail = "";
	public static String mapLocation = "";
	public static int jscount = 0;
	public static final int fileUploadLimitCount = 10;
	/**
	 * fileUploadUrl and reloadUrl have no initializer, so they stay null until setUploadFile or
	 * setReloadUrl runs, and readers must allow for that.
	 */
	public static String fileUploadUrl;
	public static String targetForm = "";
	public static String postId = "";
	public static String postType = "";
	public static String reloadUrl;
	
	public static int getJscount() {
		return jscount;
	}
	
	@JavascriptInterface
	public void setJscount(int jscount) {
		ScriptInterface.jscount = jscount;
	}
	
	/**
	 * Must run before getMacAddr or any request that sends macAddr, or the empty default is what
	 * gets sent.
	 */
	public void setMacAddr(Activity activity){
		
	    
	    WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
	    
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    
	    macAddr = wifiInfo.getMacAddress();
	    
	}
	
    @JavascriptInterface
	public static String getMacAddr(){
	    
	    return macAddr;
	    
	}
    
	/**
	 * Walks the device accounts in order and keeps the first one whose name matches the email
	 * pattern and whose type is "com.google". An account of another type is skipped even if its
	 * name is an email. If nothing matches, email keeps its previous value.
	 */
	public void setGmail(Context context) {
	    
	    final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	    
	    //Getting the system or device accounts.
	    
	    final Account[] accounts = AccountManager.get(context).getAccounts();
	    
	    for (Account account : accounts) {
	        
	        if (emailPattern.matcher(account.name).matches()) {
	            
	            final String uemail = account.name;
	            final String utype = account.type;
	            
	            Log.d("setGmail ",uemail+" ggggggggg"+account.toString());
	            
	            //Take the first Google account
	            
	            if(utype.equals("com.google")){
	                
	                email = uemail;
	                
	                return;
	                
	            }
	            
	        }
	        
	    }
	    
	}
	
	
	@JavascriptInterface
	public String getGmail(){
	    
	    return email;
	    
	}
	
	/**
	 * Native-only setter; the page can read the value through getPhoneNumber but cannot set it.
	 */
	public void setPhoneNumber(String paramPhoneNumber){
	    
	    phoneNumber = paramPhoneNumber;
	    
	}
	
	@JavascriptInterface
	public static String getPhoneNumber(){
	    
	    return phoneNumber;
	    
	}
	
	/**
	 * Page-side setter paired with a native-only getter, so the page supplies the number and Java
	 * code reads it.
	 */
	@JavascriptInterface
	public void setSmsNumber(String paramSmsNumber){
	    
	    smsNumber = paramSmsNumber;
	    System.out.println("setSmsNumber"+smsNumber);
	    
	}
	
	public static String getSmsNumber(){
	    
	    return smsNumber;
	    
	}
	
	@JavascriptInterface
	public void setToMail(String paramToMail){
	    
	    toMail = paramToMail;
	    System.out.println("setToMail"+toMail);
	    
	}
	
	public static String getToMail(){
	    
	    return toMail;
	    
	}
	
	/**
	 * Sends url, email, phoneNumber, macAddr, regId and paramUrl in that order, so callers must
	 * set those statics first.
	 */
	public String HttpServiceInterface(){
	    
	    String result = "";
	    
	    try {
	        
	        HttpServiceTask hst = new HttpServiceTask();
	        hst.execute(url, email, phoneNumber, macAddr, regId, paramUrl);
	        // get() is called right after execute(), so this method returns only once the task has
	        // finished. If the wait is interrupted or the task throws, it returns an empty string.
	        result = hst.get();
	        
	    } catch (InterruptedException e) {
	        
	        e.printStackTrace();
	        
	    } catch (ExecutionException e) {
	        
	        e.printStackTrace();
	        
	    }
	    
	    return result;
	    
	}
	
	/**
	 * Also replaces the shared url. The request runs without waiting and uses whatever regId was
	 * stored earlier.
	 */
	@JavascriptInterface
	public void setUserId(String paramUrl, String paramIdx){
	    
	    url = paramUrl;
	    userId = paramIdx;
	    
	    Log.d("param-------> ", url+" 222--> "+userId);
	    
	    final HttpServiceTaskRef hst = new HttpServiceTaskRef();
	    
	    hst.execute(url, regId, userId);
	    
	}
	
	/**
	 * Overwrites the shared url with the push-update endpoint built from two string resources. It
	 * passes arg where the other overload passes macAddr, and sends five values without paramUrl.
	 */
	public String HttpServiceInterface(Activity activity,String arg){
	    
	    String result = "";
	    
	    try {
	        
	        HttpServiceTask hst = new HttpServiceTask();
	        
	        url = activity.getResources().getString(R.string.service_url)+activity.getResources().getString(R.string.user_Account_Push_Update_url);
	        
	        hst.execute(url, email, phoneNumber, arg, regId);
	        result = hst.get();
	        
	    } catch (InterruptedException e) {
	        
	        e.printStackTrace();
	        
	    } catch (ExecutionException e) {
	        
	        e.printStackTrace();
	        
	    }
	    
	    return result;
	    
	}
	
	/**
	 * Stores url and regId, then sends the request and reads the "result" field of the JSON reply.
	 * For example, a reply of {"result":"Y"} returns "Y". An empty reply, invalid JSON or a
	 * missing key all end in the catch and return "".
	 */
	public String getAccountCheck(String accountUrl, String reg_id){
	    
	    try {
	        
	        url = accountUrl;
	        regId = reg_id;
	        
	        result = HttpServiceInterface();
	                    
	        final JSONObject root = new JSONObject(result);
	                    
	        result = root.getString("result");
	        
	    } catch (Exception e) {
	        
	        result = "";
	        e.printStackTrace();
	        
	    }
	    
	    return result;
	    
	}
	
	/**
	 * Sends a POST with no body and returns only the HTTP status code. This is a network call, so
	 * Android rejects it on the main thread.
	 */
	public int getResponseCode(String urlString) throws MalformedURLException, IOException {
	    
	    URL u = new URL(urlString); 
	    HttpURLConnection huc =  (HttpURLConnection)  u.openConnection(); 
	    huc.setRequestMethod("POST"); 
	    huc.connect(); 
	    
	    int code = huc.getResponseCode();
	    huc.disconnect();
	    return code;
	    
	}
	
	/**
	 * Points url at the register endpoint and paramUrl at the service base URL. It starts the task
	 * without waiting for the reply.
	 */
	public void addAccount(Activity activity){
	    
	    
	    String serviceUrl = activity.getResources().getString(R.string.service_url);
	    
	    url = serviceUrl+activity.getResources().getString(R.string.user_register_url);
	    paramUrl = serviceUrl;
	    
	    // Sent without waiting for the reply, so a caller on the main thread goes on at once.
	    new HttpServiceTask().execute(url, email, phoneNumber, macAddr, regId, paramUrl);
	    
	}
	
	/**
	 * HttpServiceInterface blocks until the request finishes and its reply is ignored, so
	 * MainActivity is opened only after the send. The current tmpActivity is then finished, which
	 * leaves the new MainActivity in its place.
	 */
	@JavascriptInterface
	public void addAccount(String gcmUrl, String useremail){
	    
	    String serviceUrl = VariableHandler.tmpActivity.getResources().getString(R.string.service_url);
	    
	    url = serviceUrl+gcmUrl;
	    
	    email = useremail;
	    
	    HttpServiceInterface();
	    
	    Intent intent = new Intent(VariableHandler.tmpActivity, MainActivity.class);
	    intent.putExtra("url", serviceUrl);
	    intent.putExtra("alim", "hide");
	    intent.putExtra("info", "yes");
	    
	    VariableHandler.tmpActivity.startActivity(intent);
	    VariableHandler.tmpActivity.finish();
	    
	}
	
	/**
	 * The dialog uses tmpActivity as its context and its single button only dismisses it.
	 */
	@JavascriptInterface
	public void jsAlert(String msg){
	    
	    new AlertDialog.Builder(VariableHandler.tmpActivity)
	        .setMessage(msg)
	        .setNegativeButton(VariableHandler.tmpActivity.getResources().getString(R.string.confirm_button), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        })
	        .create()
	        .show();
	    
	}
	
	/**
	 * The button label always comes from tmpActivity's resources, even when a different context is
	 * passed, so tmpActivity must be set.
	 */
	public void alert(Context context, String msg){
	    
	    new AlertDialog.Builder(context)
	        .setMessage(msg)
	        .setNegativeButton(VariableHandler.tmpActivity.getResources().getString(R.string.confirm_button), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        })
	        .create()
	        .show();
	    
	}
	
	/**
	 * Unlike the other alert, the button finishes the given activity instead of just dismissing
	 * the dialog.
	 */
	public void alert(Context context, String msg, final Activity activity){
	    
	    new AlertDialog.Builder(context)
	        .setMessage(msg)
	        .setNegativeButton(VariableHandler.tmpActivity.getResources().getString(R.string.confirm_button), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                activity.finish();
	            }
	        })
	        .create()
	        .show();
	    
	}
	
	/**
	 * Uses available() as the size of the whole asset and reads it with a single read into a
	 * buffer, decoding with the platform default charset. An empty asset or an IOException yields
	 * "". The stream is closed in finally on every path.
	 */
	public String pageStatusFail(Context context, String filename){
	    
	    String str = "";
	    InputStream is = null;
	    
	    try {
	        is = context.getResources().getAssets().open(filename); // 파일명
	        int isSize = is.available();
	        
	        if ( isSize > 0 ){
	            byte[] buffer = new byte[isSize];
	            is.read(buffer);
	            str = new String(buffer);
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally{
	        if ( is != null ) {
	            try {
	                is.close();
	                is = null;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    
	    return str;
	    
	}
    
    /**
     * 「백버튼」 설정, 획득 flag
     */
    
    @JavascriptInterface
    public void setBackFlag(String flag){
        
        backflag = flag ;
        
    }
    
    /**
     * Not exposed to JavaScript; native code reads the flag the page stored.
     */
    public String getBackFlag(){
        
        return backflag ;
        
    }
    
    /**
     * 회사정보
     */
    
    public static final String COMPANY_NAME = "";
    
    @JavascriptInterface
    public String getCompanyName(){
        
        return COMPANY_NAME ;
        
    }
    
    public static final String COMPANY_PART = "";
    
    @JavascriptInterface
    public String getCompanyPart(){
        
        return COMPANY_PART ;
        
    }
    
    public static final String COMPANY_TEL = "";
    
    @JavascriptInterface
    public String getCompanyTel(){
        
        return COMPANY_TEL ;
        
    }
    
    public static final String COMPANY_EMAIL = "";
    
    @JavascriptInterface
    public String getCompanayEmail(){
        
        return COMPANY_EMAIL ;
        
    }
    
    public static final String COMPANY_MANAGER = "";
    
    @JavascriptInterface
    public String getCompanyManager(){
        
        return COMPANY_MANAGER ;
        
    }
    
    public static final String MANAGER_TEL = "";
    
    @JavascriptInterface
    public String getManagerTel(){
        
        return MANAGER_TEL ;
        
    }
    
    public static final String MANAGER_EMAIL = "";
    
    @JavascriptInterface
    public String getManagerEmail(){
        
        return MANAGER_EMAIL ;
        
    }
    
    /**
     * Stores the four values for a later upload. postId and postType come back to the page through
     * getResultData.
     */
    @JavascriptInterface
    public void setUploadFile(String uploadActionUrl, String paramTargetForm, String paramPostId, String paramPostType   ){
        
        fileUploadUrl = uploadActionUrl;
        targetForm = paramTargetForm;
        postId = paramPostId;
        postType =paramPostType;
        
        Log.i("postId",postId);
        Log.i("postId",fileUploadUrl);
        Log.i("postType",postType);
        
    }
    
    /**
     * Builds {"post_ID":…, "post_type":…} from the last setUploadFile call, or from empty strings
     * if it never ran. org.json drops a key whose value is null, so a null argument leaves that
     * key out.
     */
    @JavascriptInterface
    public String getResultData(){
        
        JSONObject jobj = new JSONObject();
        try {
            
            jobj.put("post_ID",postId);
            jobj.put("post_type",postType);
            
        } catch (JSONException e) {
            
            e.printStackTrace();
            
        }
        
        return jobj.toString();
        
    }
    
    @JavascriptInterface
    public void setReloadUrl(String reloadActionUrl){
        
        reloadUrl =reloadActionUrl;
        
    }
    
    
}
