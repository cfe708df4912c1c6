/*
 * Static helpers used across the app: a connectivity test that returns 1 or -1, alert dialogs for
 * network settings, app updates and exiting, a launcher badge counter kept in SharedPreferences,
 * and GCM registration. Each dialog helper builds and shows its AlertDialog at once on the context
 * it is given, so callers pass a context that can show windows, on the main thread. The location
 * fields are plain public statics shared by the whole process.
 */
package net.solrivo.alpsmarketnet;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class i77_lib {

	
	//returns 1 when mobile data or wifi is connected, otherwise -1
	public static int getNetworkState(Context context) 
	{
		ConnectivityManager mConnectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = mConnectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = mConnectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Starts at -1; either connected type sets 1 and nothing resets it, so mobile and wifi
		// both up still gives 1. getNetworkInfo returns null for a type the device lacks, hence
		// the null checks.
		int isConnect = -1;
		if(mobile != null && mobile.isConnected()){
			isConnect = 1;
		}
		if(wifi != null && wifi.isConnected())
		{
			isConnect = 1;
		}
		
		return isConnect;
	} //getNetworkState
	
	/**
	 * Builds an alert with only an OK button; the callers in SplashScreen and error both pass flag
	 * 1.
	 */
	public static void net_error(final Context ctx, final int flag) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        
        ad.setIcon(R.drawable.tkdkoreaicon);
        
        ad.setTitle(ctx.getResources().getString(R.string.network_setting_title));
        
        ad.setMessage(ctx.getResources().getString(R.string.network_setting_content));      
        
        //opens the system settings; flag 1 also kills the process
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {         
            @Override
            public void onClick(DialogInterface dialog, int which) {
			 Intent sys_setting = new Intent(android.provider.Settings.ACTION_SETTINGS);
			 Intent wifi_set = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			 wifi_set.addCategory(Intent.CATEGORY_DEFAULT);
			 wifi_set.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			 ComponentName cn = new ComponentName("com.android.settings","com.android.settings.wifi.WifiSettings");
			 wifi_set.setComponent(cn);
			 ctx.startActivity(sys_setting);
			 dialog.dismiss();
                 if(flag == 1){
                      // The process ends right after the settings activity is started, so
                      // reopening the app begins from a fresh process.
                      android.os.Process.killProcess(android.os.Process.myPid());
                 } 
            }
       });
       
       ad.show();
      }

	public static void update_check(final Context ctx, final String packagename) {
		     
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		       
		ad.setIcon(R.drawable.tkdkoreaicon);
		       
		ad.setTitle(ctx.getResources().getString(R.string.update));
		       
		ad.setMessage(ctx.getResources().getString(R.string.update_content));      
		       
		//opens the app's store page
		ad.setPositiveButton(ctx.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {         
		  
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id="+packagename);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				ctx.startActivity(i);
			}
		});
		  
		ad.setNegativeButton(ctx.getResources().getString(R.string.cancle_button), new DialogInterface.OnClickListener() {         
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
          }
	//increments the stored badge count, or resets it to 0 when badgezero is true
	public static void update_badge(Context ctx, boolean badgezero){	   
		SharedPreferences pref = ctx.getSharedPreferences("badgecheck", Context.MODE_PRIVATE);
		int badgenum = pref.getInt("badgenum", 0);
		badgenum = badgenum+1;
		// Worked case: a stored 4 becomes 5 and is saved and broadcast; with badgezero true the
		// count is 0 whatever was stored.
		if(badgezero) badgenum = 0; 
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("badgenum", badgenum);
		// commit writes synchronously, so the saved count is in place before the broadcast goes
		// out.
		editor.commit();
		
	    final Intent intentb = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
	                                   
	    intentb.putExtra("badge_count", badgenum);
	                                   
	    intentb.putExtra("badge_count_package_name", ctx.getPackageName().toString());
	                                   
	    // The class name is the package plus ".MainActivity", so the badge targets that activity
	    // of this package.
	    intentb.putExtra("badge_count_class_name", ctx.getPackageName().toString()+ ".MainActivity");
	                                   
	    ctx.sendBroadcast(intentb);
	} //update_badge end
	
	/**
	 * Yes ends the process; No has an empty listener and only closes the dialog, as AlertDialog
	 * buttons dismiss it by default.
	 */
	public static void showExitDialog(String title, String text, Context ctx) {

		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		
		ad.setIcon(R.drawable.tkdkoreaicon);
		
		ad.setTitle(title);
		
		ad.setMessage(text);      
		
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {         
		  
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());                
	            System.exit(0);

		}
		});
		
		ad.setNegativeButton("No", new DialogInterface.OnClickListener() {         
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		AlertDialog dialog = ad.create();
		dialog.show();
	}
	
	   /**
	    * Public statics shared by the whole process; nothing in this class reads or writes them.
	    */
	   static	public LocationListener locListenD;
	   public static double lat,lon;
	   public static String cur_adsress_string;
 	   public static Location mLocation = null;
 	   static Geocoder mGeocoder = null;
	
	//returns the stored GCM registration id and starts a registration when there is none
	public static String registGCM(Context ctx){
		// These checks sit outside the try, so a device without GCM support or a manifest missing
		// GCM setup throws to the caller, which registerInit catches.
		GCMRegistrar.checkDevice(ctx);
		GCMRegistrar.checkManifest(ctx);
		String regId = GCMRegistrar.getRegistrationId(ctx);
        try {
            Log.i("registGCM", "registration id =====&nbsp; "+ regId);
            if ("".equals(regId)){
            	// Registration runs asynchronously; the new id is not available to this call.
            	GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
            }
        } catch (Exception ex) {
        }
		// Returns the id read before register was called, so a first run returns an empty string
		// and the caller sees no id.
		return regId;
	}
	
}
