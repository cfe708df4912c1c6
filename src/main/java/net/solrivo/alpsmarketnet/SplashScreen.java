/*
 * Splash activity: shows a loading dialog, registers for GCM push and sends the register pre-check
 * request, waiting up to three seconds for the JSON "result". Unless that result is reg_act_ok, it
 * opens MainActivity with an empty url at once. Otherwise, with airplane mode off and a network
 * connected, a worker thread checks the registration id and the "Information" preference and posts
 * to handlerloading, which opens MainActivity. The phone number, MAC address and Gmail are passed
 * to ScriptInterface first. Both handlers are built on the main thread, so the worker's messages
 * run their UI work there.
 */
package net.solrivo.alpsmarketnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.plugin.lib.HttpServiceTaskRefCheck;
import com.plugin.lib.ScriptInterface;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

public class SplashScreen extends Activity 
{
	private GCMIntentService gs = new GCMIntentService();
    /**
     * Receives the phone number, MAC address and Gmail in onCreate, and addAccount from the worker
     * thread once the information flag is Y.
     */
    private ScriptInterface sif = new ScriptInterface();
    private BroadcastReceiver receiver;
	private Activity _activity;
	private Context _context;
	
	/**
	 * Static, so it keeps its value across relaunches of the activity within one process; each
	 * relaunch for an empty registration id adds 1, and the cancel dialog's Yes sets it back to 0.
	 */
	static int dialog_count;
	
	//Opens MainActivity once loading has finished
	Handler handlerloading = new Handler() {
		// Only what 0 and 1 set url, alim and info; any other value starts MainActivity with only
		// the back extra.
		public void handleMessage(Message msg) 
		{
			Intent intent = new Intent(SplashScreen.this, MainActivity.class);
			
			switch (msg.what) 
			{
			case 0:
				intent.putExtra("url", "");
				intent.putExtra("alim", "action");
				intent.putExtra("info", "no");
				break;
			case 1:	//information not yet agreed: open the account page
				intent.putExtra("url", getResources().getString(R.string.service_url)+
						getResources().getString(R.string.user_Account_url));
				intent.putExtra("alim", "action");
				intent.putExtra("info", "no");
				break;
			}
			intent.putExtra("back", "");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			myDialog.dismiss();
		};
	};
	
	//Shows the cancel dialog on the main thread
	Handler handler = new Handler() {
		// Only what 1 does anything; the worker thread sends it once dialog_count has reached 2.
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 1:
				cancleDialog();
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// The loading dialog stays up until a path that opens MainActivity or relaunches the app
		// dismisses it.
		myDialog = new MyDialog(this);
		myDialog.show();

		_activity = this;
		_context = this;
		
		// Fills the static ScriptInterface.regId, which the worker thread started below tests for
		// an empty string.
		registerInit(); //gcm registor
		
		String url = getString(R.string.service_url) + 
		getString(R.string.user_register_precheck_url);

        HttpServiceTaskRefCheck hst = new HttpServiceTaskRefCheck();
        hst.execute(url);
        
        //the server answers with JSON whose "result" is e.g. reg_act_ok
        try 
        {	
            // get() waits until the request task has finished, for three seconds at most, and
            // returns its result.
            result = hst.get(3, TimeUnit.SECONDS);
            JSONObject json = new JSONObject(result);
            checkRegid = json.getString("result");
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        // A failed, slow or unparsable reply leaves checkRegid null and takes this branch too;
        // onCreate still continues, but the worker thread below starts only for reg_act_ok.
        if(!"reg_act_ok".equals(checkRegid)){
        	Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtra("url", "");
			intent.putExtra("alim", "action");
			intent.putExtra("info", "no");
			startActivity(intent);
			overridePendingTransition(0, 0);
			myDialog.dismiss();
			finish();
        }

        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String myNumber = mTelephonyMgr.getLine1Number();
        //convert the international Korean prefix to a local number
        if(myNumber != null){
        	// The longer prefix is replaced first: "+820101234" becomes "0101234", whereas
        	// replacing "+82" alone would give "00101234".
        	myNumber = myNumber.replace("+820", "0");
        	myNumber = myNumber.replace("+82", "0");
        }
        sif.setPhoneNumber(myNumber);
        sif.setMacAddr(this);
       	sif.setGmail(this);

        Toast.makeText(this, this.getResources().getString(R.string.splash_toast), Toast.LENGTH_SHORT).show();
        
        try {
           // A NameNotFoundException leaves versionName, versionCode and packageName at null, 0
           // and null.
           PackageInfo i = getPackageManager().getPackageInfo(getPackageName(),0);

           versionName = i.versionName;
           versionCode = i.versionCode;
           packageName = i.packageName;
         } catch(PackageManager.NameNotFoundException e) { }
        //airplane mode: 0 - off, 1 - on
        int onoff = Settings.System.getInt(getContentResolver(),  Settings.System.AIRPLANE_MODE_ON, 0);

        // With airplane mode on, only the network_check alert appears; its button finishes the
        // activity and no worker thread starts.
        if(onoff == 0)
        {
        	//1 when mobile data or wifi is connected
        	int wifi = i77_lib.getNetworkState(this);
        	
         	if(wifi != 1)
         	{
    	 	    // No worker thread starts on this path, so the splash waits on the net_error
    	 	    // alert.
    	 	    i77_lib.net_error(this,1);
         	}
         	else
         	{
        		// Stores this activity in the shared static context field.
        		VariableHandler.tmpContext = this;

        		// Other results already started MainActivity and called finish above, so no worker
        		// runs for them.
        		if("reg_act_ok".equals(checkRegid)){ 
		  		new Thread(){
		  			public void run(){
		  				try {
		  					// Worked case, with the id staying empty and each relaunch reaching
		  					// this code again: the starts at 0 and 1 each wait 5 s and relaunch,
		  					// raising dialog_count to 1 and then 2; the third start takes the else
		  					// branch and asks for the cancel dialog after 500 ms.
		  					if (dialog_count<2) {
		  					
		  						if(ScriptInterface.regId.equals("")){
		  							//no GCM registration id yet: restart the app
		  							Thread.sleep(5000);
		  							dialog_count++;
			  	                    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
			  	                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			  	                    startActivity(i); 
			  	                    overridePendingTransition(0, 0);
			  	                    myDialog.dismiss();
			  	                    finish();
		  						} else {  							
		  							Thread.sleep(500);
					  	            // Only the stored value Y counts as agreed; a missing key
					  	            // reads as N and sends message 1, the account page.
					  	            SharedPreferences pref_infomation = getSharedPreferences("Information", MODE_PRIVATE);
					  	            String information = pref_infomation.getString("information", "N").toString();
		  							if ( information.equals("Y")) {
				  		                if(!ScriptInterface.regId.equals("")) sif.addAccount(_activity);
				  		                handlerloading.sendEmptyMessage(0);
		  							} else {
		  								handlerloading.sendEmptyMessage(1);
		  							}
		  						}
		  					} else {
		  						Thread.sleep(500);
		  						handler.sendEmptyMessage(1);
		  					}
		  	            } 
		  	            catch (Exception e) 
		  	            {
		  	                e.printStackTrace();
		  	            }
		  			}

		  		}.start();
        		}
         	}

         } else {
	            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	            dialog.setMessage(getResources().getString(R.string.network_check));
	            dialog.setNegativeButton(getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	            	 // Action for 'Yes' Button
	            	  finish();
	             
	              }
	            });

	            AlertDialog alertDialog = dialog.create();
	            // Showing Alert Message
	            alertDialog.show();
         }
        }
	
	/**
	 * Keeps whatever regId held before when registGCM throws, since both calls swallow exceptions.
	 */
	protected void registerInit() {
		try {
			ScriptInterface.regId = i77_lib.registGCM(this);
		} catch (Exception e) {}
		// A second attempt is made only when the first call left the id empty.
		if(ScriptInterface.regId.length() == 0 || ScriptInterface.regId == null){
            try {
                ScriptInterface.regId = i77_lib.registGCM(this);
            } 
            catch (Exception e) {}
	}    
	}
	
	 protected void onPause() {
	    super.onPause();
	}

		 protected void onDestroy() {
		    super.onDestroy();
		}
		 
		/**
		 * Its only button resets dialog_count, finishes the activity and ends the process with
		 * System.exit(0).
		 */
		protected void cancleDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			 
			dialog.setTitle(this.getResources().getString(R.string.cancleDialog_title))
				.setIcon(R.drawable.tkdkoreaicon)
				.setMessage(this.getResources().getString(R.string.cancleDialog_content))
				.setPositiveButton(this.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog_count=0;
			            	SplashScreen.this.finish();
			            	System.exit(0);
			            }
			        }).create().show();

			}
		 
		
	    /**
	     * result holds the raw reply; checkRegid holds its "result" field, or stays null when the
	     * request or parsing fails.
	     */
	    String result;
	    String checkRegid;
	    private String versionName;
	    private int versionCode;
	    private String packageName;
	    MyDialog myDialog;
	    	
}
