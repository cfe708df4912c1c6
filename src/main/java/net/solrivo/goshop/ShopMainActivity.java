/*
 * Shows one shop's position on a map beside the user's live position, joined by a straight line,
 * and, when opened for an event, offers to accept that event once the user is within 50 m of the
 * shop. onCreate reads the launch extras, wires up the map's listeners and starts the shop XML
 * fetch. LoadStationData waits for that parse, places the shop marker and only then asks for
 * location updates. Each fix in onLocationChanged redraws the user marker and the line and moves
 * the camera. In framing mode it also starts an event fetch and HttpServiceTaskEventCheck, which
 * measures the distance and shows the dialogs. The static flags eventFlag and dialogFlag are
 * shared between these steps, and onStop and onDestroy reset them.
 */
package net.solrivo.goshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.plugin.lib.ScriptInterface;

import java.util.ArrayList;

import net.solrivo.alpsmarketnet.R;
import net.solrivo.businfo.BusStationInfoClass;
import net.solrivo.businfo.XMLParser;
import net.solrivo.service.HttpServiceTaskEvent;

/**
 * The activity is itself the LocationListener that LoadStationData and the provider callbacks
 * register, and onDestroy unregisters it.
 */
public class ShopMainActivity extends FragmentActivity implements LocationListener{
     
	/**
	 * Read from the launch extras; only the value "event" lets onLocationChanged start the event
	 * check.
	 */
	private String infoFlag = "";
	
	private GoogleMap googleMap;
	private LocationManager locationManager;
	private String bestProvider;
	private Criteria criteria;
	private XMLParser xmlParse;
	private Polyline line;
	private Marker sMarker;
	/**
	 * The marker whose info window the previous click opened, or null once a second click on it
	 * has closed that window.
	 */
	private Marker lastClicked;
	/**
	 * Replaced wholesale by the parser result in LoadStationData; only element 0 is ever read.
	 */
	public ArrayList<BusStationInfoClass> shopDataArr = new ArrayList<BusStationInfoClass>();
	
	/**
	 * Coordinates copied as strings from record 0, parsed back to doubles in the event distance
	 * check.
	 */
	static String shopLat;
	static String shopLng;
	/**
	 * Initial camera target at zoom 16, used until the shop record arrives.
	 */
	private float marketLat = 35.56357f;
	private float marketLng = 129.12592f;
	
	/**
	 * The last fix, 0 until the first one; the event check measures its distance from the shop.
	 */
	public static double mLat = 0;
	public static double mLng = 0;
	private LatLng mLatLng;
	private Marker mMarker;
	private PolylineOptions mPolylineOptions;
	
	/**
	 * First the data-loading dialog, then the waiting-for-location dialog, which the first fix
	 * dismisses.
	 */
	private ProgressDialog loading;
	private String postId = "";	
	
	private String eventId = "";
	private AlertDialog eventAlert;
	private AlertDialog.Builder builder;
	private AlertDialog eventCheckAlert;
	public  Button modeBtn;
	/**
	 * Always the opposite of mapModeFlag: mapModeFlag true frames shop and user together, false
	 * follows the user at zoom 19.
	 */
	public boolean btnModeFlag = false;
	public boolean mapModeFlag = true;
	private XMLParser xmlParseEvent;
	public ArrayList<BusStationInfoClass> shopDataArrEvent = new ArrayList<BusStationInfoClass>();
	
	/**
	 * True while an event dialog is on screen, so a later fix dismisses it before showing a new
	 * one.
	 */
	static boolean dialogFlag = false;
	static boolean eventFlag;
	static boolean onStopFlag = false;
	static boolean onGetLocation = false;

/* Google Map Start **********************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_in_city);
		
        Intent intent = getIntent();
		Bundle data = intent.getExtras();
		// The intent must carry extras; infoFlag and, for events, eventId are dereferenced later
		// in onLocationChanged.
		postId = data.getString("postId");
		eventId = data.getString("eventId");
		infoFlag = data.getString("infoFlag");
		// Set on every creation, so a fresh launch can show the event dialog even after onStop or
		// an acceptance cleared the flag.
		eventFlag = true;
		
		modeBtn = (Button)findViewById(R.id.modelBtn);
		
		// The availability result is discarded.
		GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		googleMap = ((SupportMapFragment)getSupportFragmentManager()
                    	                .findFragmentById(R.id.bus_in_city_map)).getMap();
		
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marketLat, marketLng), 16.0f));
		
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				View view = null;
				// markers without a title (the user's own position) get no info window
				if (marker.getTitle().equals("")){
				}
				else{
				view = getLayoutInflater().inflate(R.layout.info_window_shop, null);
				
				TextView shopTitle = (TextView)view.findViewById(R.id.info_window_shop_name);
				TextView shopAddr = (TextView)view.findViewById(R.id.info_window_shop_addr);
				TextView shopItem = (TextView)view.findViewById(R.id.info_window_shop_item);
				TextView shopTel = (TextView)view.findViewById(R.id.info_window_shop_tel);

				// snippet holds address#item#tel
				String[] dataArr = marker.getSnippet().split("#", -1);
				
	            shopTitle.setText(marker.getTitle());
	            shopAddr.setText(dataArr[0]);
	            shopItem.setText(dataArr[1]);
	            shopTel.setText(dataArr[2]);
				
				}
				// Null for the untitled user marker, and a filled shop view otherwise.
				return view;
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
		
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				// The limit -1 keeps trailing empty parts, so "Addr#Item#" still gives three
				// elements with an empty phone at index 2.
				String[] dataArr = marker.getSnippet().split("#", -1);
				if(dataArr[2].equals(""))
                {
                	Toast.makeText(getApplicationContext(), "\ub4f1\ub85d \ub41c \uc804\ud654\ubc88\ud638\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.",1500).show();
                }
                else
                {
                	// ACTION_DIAL opens the dialer with the number filled in and does not place
                	// the call.
                	Intent intent = new Intent("android.intent.action.DIAL",Uri.parse("tel:"+dataArr[2]));
                	startActivity(intent);
                }
			}
		});
		
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
					// a second click on the same marker hides its info window
					boolean processed = false;
					
					// Returning true consumes the click so the map skips its default handling,
					// while false lets the map open the info window as usual.
					if(lastClicked != null && lastClicked.equals(marker)) {
						lastClicked = null;
						marker.hideInfoWindow();
						processed = true;
					}
					else {
						lastClicked = marker;
					}
					return processed;
			}
		});
				
		criteria = new Criteria();
		// Coarse, low-power criteria with no speed, altitude, bearing or cost.
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setSpeedRequired(false);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		
		// With enabledOnly true this is null when no matching provider is on, hence the network
		// fallback.
		bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider == null) {
			bestProvider = LocationManager.NETWORK_PROVIDER;
		}
		
		// The query is the postId extra; LoadStationData then waits on this parser's parsing flag.
		xmlParse = new XMLParser(getApplicationContext().getString(R.string.service_url)+getApplicationContext().getString(R.string.store_location)+"?postId="+postId, 3);
		xmlParse.fetchXML();

        LoadStationData loadStationData = new LoadStationData();
        loadStationData.execute();
		
        modeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("button click ==========> lat : " + mLat + " === lng : " + mLng);
				// The first press switches to follow mode and turns on the map's own location
				// layer.
				if(btnModeFlag == false) {
					modeBtn.setText("\uac70\ub9ac\ud45c\uc2dc\ubaa8\ub4dc");
					googleMap.setMyLocationEnabled(true);
					// mLat and mLng hold no position of this screen until its first fix places mMarker.
					if (mMarker != null)
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat, mLng),19.0f));
				btnModeFlag = true;
				mapModeFlag = false;
				}
				else if(btnModeFlag == true) {
					modeBtn.setText("\ub098\uc758\uc704\uce58\ubaa8\ub4dc");
					googleMap.setMyLocationEnabled(false);
					// Before the first fix there is no user marker to frame (and mMarker implies sMarker).
					if (mMarker != null) {
 	                  LatLngBounds.Builder builder = new LatLngBounds.Builder();
	                  builder.include(sMarker.getPosition());
	                  builder.include(mMarker.getPosition());
	                  LatLngBounds bounds = builder.build();
	                  // Padding of 200 px keeps both markers clear of the screen edge.
	                  int padding = 200;
	                  CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
	                  googleMap.animateCamera(cu);
					}
	                  btnModeFlag = false;
	                  mapModeFlag = true;
				}
			}
		});
		
	}
	
	@Override
	public void onLocationChanged(Location location) {
		mLat = location.getLatitude();
		mLng = location.getLongitude();
		
		System.out.println("%%%%%%%%%%%%%%%" + mLat + mLng +"%%%%%%%%%%%%%%%%");
		
		if (mMarker != null) {
 			mMarker.remove();
 		}
		
		if (line != null) {
			line.remove();
		}
		
		// draw a line from the current position to the shop
		mLatLng = new LatLng(mLat, mLng);
		// Each fix replaces the old line and marker. shopDataArr is non-empty here because updates
		// are only requested after a record was found.
		line = googleMap.addPolyline(new PolylineOptions()
		.add(mLatLng,new LatLng(Double.parseDouble(shopDataArr.get(0).shopLat), Double.parseDouble(shopDataArr.get(0).shopLng)))
		.width(10)
		.color(Color.BLUE)
		.geodesic(true));
		
		// The empty title makes the info window adapter return null for this marker.
		mMarker = googleMap.addMarker(new MarkerOptions()
		.title("")
		.position(mLatLng)
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.man_marker)));
		
		// Follow mode jumps straight to the user at zoom 19, without animation.
		if (mapModeFlag == false) {
			System.out.println("moveCamera ==========> lat : " + mLat + " === lng : " + mLng);
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLat, mLng),19.0f));
		}
		else if (mapModeFlag == true) {
			System.out.println("CameraUpdate ==========> lat : " + mLat + " === lng : " + mLng);
            // Framing mode animates to bounds holding both markers; sMarker exists because updates
            // start only after it is added.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(sMarker.getPosition());
            builder.include(mMarker.getPosition());
            LatLngBounds bounds = builder.build();
           
            int padding = 200;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.animateCamera(cu);
            
            // In framing mode every fix refetches the event data and starts a new check task.
            // eventFlag gates only the dialog, not the fetch.
            if (infoFlag.equals("event") && !eventId.equals("")) {
                xmlParseEvent = new XMLParser(getApplicationContext().getString(R.string.service_url) + getApplicationContext().getString(R.string.event_store_location) + "?eventId="+eventId, 4);
        		xmlParseEvent.fetchXML();
        		HttpServiceTaskEventCheck httpServiceTaskEventCheck = new HttpServiceTaskEventCheck();
    			httpServiceTaskEventCheck.execute();
    			}
		}
       
        // Whichever progress dialog is current gets closed, so the first fix ends the location
        // wait.
        if (loading.isShowing()) {
        	loading.dismiss();
        }
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i("GPS", "onStatusChanged");
	}
	@Override
	public void onProviderEnabled(String provider) {
		Log.i("GPS", "onProviderEnabled");
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Here the minimum distance is 0 m, against 10 m in onProviderDisabled and 20 m in the
			// first request, all every 5000 ms.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
		}
		else {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
		}
	}
	@Override
	public void onProviderDisabled(String provider) {
		Log.i("GPS", "onProviderDisabled");
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// GPS is preferred when enabled, otherwise the network provider is requested.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
		}
		else {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
		}
	}
	
	/**
	 * Runs after fetchXML: it shows a progress dialog, waits for the parse off the UI thread, then
	 * places the marker on the UI thread.
	 */
	class LoadStationData extends AsyncTask<Void, Void, Void> {
        
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = ProgressDialog.show(ShopMainActivity.this, "", "\ub370\uc774\ud130\ub97c \ubc1b\uc544\uc624\ub294 \uc911", true);
            
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // busy-wait on the parser flag
            while(xmlParse.parsing);
            // Read only after parsing turns false, so the list holds the finished result.
            shopDataArr = xmlParse.getBusStationData();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            Log.i("XML", "Station Arr size:" + shopDataArr.size());
            if(shopDataArr.size()!=0){
            	// Copied before the blank check, so the event check later parses these same
            	// strings.
            	shopLat = shopDataArr.get(0).shopLat;
            	shopLng = shopDataArr.get(0).shopLng;
            	System.out.println("shopLat:" + shopLat.length());
            	System.out.println("shopLng:" + shopLng);
            	// A single space marks a missing position. With shopLat " ", no marker is added
            	// and no location updates are requested.
            	if(!shopLat.equals(" ") && !shopLng.equals(" ")){
                Log.i("XML", "Shop Arr shop_name:" + shopDataArr.get(0).shopTitle);
            	// The snippet joins address, item and phone with # in the order the info window
            	// splits them back.
            	sMarker = googleMap.addMarker(new MarkerOptions()
                .title(shopDataArr.get(0).shopTitle)
                .snippet(shopDataArr.get(0).shopAddress + "#" + shopDataArr.get(0).shopItem + "#" + shopDataArr.get(0).shopTel)
                .position(new LatLng(Double.parseDouble(shopDataArr.get(0).shopLat), Double.parseDouble(shopDataArr.get(0).shopLng)))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.store_marker)));
                // A negative y anchor places the info window a little above the top of the marker
                // image.
                sMarker.setInfoWindowAnchor(0.5f, -0.1f);
                
            	// Requested only now, since onLocationChanged needs record 0 and sMarker.
            	locationManager.requestLocationUpdates(bestProvider, 5000, 20, ShopMainActivity.this);
            	System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@:" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            	
            	loading.dismiss();
            	loading = ProgressDialog.show(ShopMainActivity.this, "", "\uc704\uce58\uc815\ubcf4\ub97c \ubc1b\uc544\uc624\ub294 \uc911", true);
            	
            	// With GPS off, the location dialog closes at once with a toast; updates stay
            	// requested on bestProvider, which may be the network.
            	if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            		loading.dismiss();
                    	Toast.makeText(getApplicationContext(), "GPS\uae30\ub2a5\uc744 \ucf1c\uace0 \ub2e4\uc2dc \uc2dc\ub3c4 \ud574 \uc8fc\uc138\uc694.",Toast.LENGTH_LONG).show();
            	}
            }
            else{
            	loading.dismiss();
            	Toast.makeText(getApplicationContext(), "\uc0c1\uc810 \uc704\uce58\uc815\ubcf4\ub97c \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",Toast.LENGTH_LONG).show();
            	
            }
	}
            else{
            	// no shop record for this postId: the same message as a shop without a position
            	loading.dismiss();
            	Toast.makeText(getApplicationContext(), "\uc0c1\uc810 \uc704\uce58\uc815\ubcf4\ub97c \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",Toast.LENGTH_LONG).show();
            }

	}
}
	
	
	
	/**
	 * Started from onLocationChanged after xmlParseEvent.fetchXML; it shows the event dialogs when
	 * the user is close enough.
	 */
	class HttpServiceTaskEventCheck extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
   	    @Override
		protected String doInBackground(String... params) {
   	    	
    		// busy-wait on the parser flag
    		while(xmlParseEvent.parsing);
    		// Like LoadStationData, it reads the event list only after the parser's flag clears.
    		shopDataArrEvent = xmlParseEvent.getBusStationData();
    		
			return null;
		}
   	    
   	    @Override
		protected void onPostExecute(String result) {
   	    	if(shopDataArrEvent.size()!=0){
   	    		
   	    		// Cleared once the event is accepted or the activity stops, so no dialog appears
   	    		// after that.
   	    		if (eventFlag == true) {
   	    			
   	    			Location locTarget = new Location("TARGT");
   	    			locTarget.setLatitude(Double.parseDouble(shopLat));
   	    			locTarget.setLongitude(Double.parseDouble(shopLng));
   	    			
   	    			Location myLoc = new Location("MY");
   	    			myLoc.setLatitude(mLat);
   	    			myLoc.setLongitude(mLng);
   	    			
   	    			// distanceTo gives metres between the shop and the last fix, e.g. 30 passes
   	    			// the check and 80 does not.
   	    			double distance = locTarget.distanceTo(myLoc);
   	    			System.out.println("distance ==============> " + distance);
   	    			
   	    			// the event dialog only appears within 50 m of the shop
   	    			if (distance <= 50) {
   	    			
	   	    			// Each close fix replaces any open event dialog, so only one is ever
	   	    			// showing.
	   	    			if (dialogFlag == true) {
	   	    				eventAlert.dismiss();
	   	    			}
   	    			
   	    			String eventTitle = shopDataArrEvent.get(0).eventTitle;
   	    			String eventContent = shopDataArrEvent.get(0).eventContent;
   	    			String eventStartDate = shopDataArrEvent.get(0).eventStartDate;
   	    			String eventEndDate = shopDataArrEvent.get(0).eventEndDate;
   	    			
   					System.out.println("eventTitle ====================> " + eventTitle);
   					System.out.println("eventContent ===================> " + eventContent);
   					System.out.println("eventStartDate ====================> " + eventStartDate);
   					System.out.println("eventEndDate ===================> " + eventEndDate);
   	    			
   	    			dialogFlag = true;
   	    			
   					// The message shows the shop title from record 0 and the event's start and end
   					// values.
   					String msg = "\n\uc0c1\uc810\uba85 : " + shopDataArr.get(0).shopTitle
   							   + "\n\uae30\uac04 : " + eventStartDate + " ~ " + eventEndDate + "\n";
   					
   					builder = new AlertDialog.Builder(ShopMainActivity.this);
   					builder.setIcon(R.drawable.tkdkoreaicon);
   					builder.setTitle(eventTitle);
   					builder.setMessage(msg);
 			     // Accepting only opens a confirmation; the update request is sent from that
 			     // second dialog.
 			     builder.setPositiveButton("\uc2b9\uc778", new DialogInterface.OnClickListener() {
 					
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 						
 						// The first dialog closes by itself on this button, so the flag is cleared
 						// here.
 						dialogFlag = false;
 						eventCheckAlert = new AlertDialog.Builder(ShopMainActivity.this)
 						.setMessage("\uc774\ubca4\ud2b8\ub97c \uc2b9\uc778\ud558\uc2dc\uba74 \uc774 \uc774\ubca4\ud2b8\uc5d0 \ub2e4\uc2dc \ucc38\uc5ec\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.\n\uc815\ub9d0 \uc2b9\uc778\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?")
 						.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
 							
 							@Override
 							public void onClick(DialogInterface dialog, int which) {
 								
 								System.out.println("ScriptInterface.phoneNumber=============> " + ScriptInterface.phoneNumber);
 								System.out.println("eventId =============> " + eventId);
 								
 								dialog.dismiss();
 									
 									 // fall back to the MAC address when no phone number is known
 									 String userId;
 								     if (ScriptInterface.phoneNumber != null && !ScriptInterface.phoneNumber.equals("")) {
 									   userId = ScriptInterface.phoneNumber;
 								       }
 									   else {
 								    	
 								    	userId	= ScriptInterface.macAddr; 
 								       }
 								
 								System.out.println("userId ==================> " + userId);
 								
 								HttpServiceTaskEvent httpServiceTaskEvent = new HttpServiceTaskEvent();
 								// Parameters go in the order URL, userId, eventId.
 								httpServiceTaskEvent.execute(getApplicationContext().getString(R.string.service_url)+getApplicationContext().getString(R.string.event_update),userId, eventId);
 								
 								// Stops further event dialogs in this activity until onCreate runs
 								// again.
 								eventFlag = false;
 							}
 						})
 						.setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
 							
 							@Override
 							public void onClick(DialogInterface dialog, int which) {
 								
 								dialog.dismiss();
 							}
 						})
 						.create();
 						
 						eventCheckAlert.show();
 					}
 				});
 		
 		builder.setNegativeButton("\ub2eb\uae30", new DialogInterface.OnClickListener() {
 			
 			@Override
 			public void onClick(DialogInterface dialog, int which) {
 				
 				// Clears the flag so the next close fix builds a fresh dialog without dismissing
 				// this one.
 				dialogFlag = false;
 				eventAlert.dismiss();
 			}
 		});
 		eventAlert =builder.create();
 		eventAlert.show();
   	    }
   	    }
   	    }
   	
   }
	}
   	    
   	    @Override
   	    protected void onStart() {
   	        super.onStart();
   	     
   	    }
   	 	    
	@Override		
	protected void onStop() {
		System.out.println("onstop==================>" + eventFlag);
		// onCreate does not run again on restart, so after a stop the event dialog stays
		// suppressed; location updates remain registered until onDestroy.
		eventFlag = false;
		dialogFlag = false;
		onGetLocation = false;
		super.onStop();
	}
   			
   		 @Override
	     protected void onDestroy() {
   			eventFlag = false;
   			dialogFlag = false;
   			onGetLocation = false;
   			// Unregisters this listener from every provider it was registered with.
   			locationManager.removeUpdates(this);
		     super.onDestroy();
   		 }
	
}
/* Google Map end  **********************************************************************************************/
