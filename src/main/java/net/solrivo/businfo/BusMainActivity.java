/*
 * Shows bus stations on a map centred on a fixed coordinate and opens StationActivity for a tapped
 * station. On the first run, detected by the absence of the timeCheck preference, it stores the
 * current time, starts fetching nearby stations around that coordinate and runs LoadStationData in
 * mode 0. Later runs use mode 1, which only reads the station_info table. Both modes finish by
 * reading that table into busStationArr, and onPostExecute places one marker per entry. The marker
 * title and snippet carry the station name and id, which the info-window click passes on. The
 * LocationListener callbacks are empty.
 */
package net.solrivo.businfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import net.solrivo.alpsmarketnet.R;

public class BusMainActivity extends FragmentActivity implements LocationListener{

	private SQLiteDatabase db;
	private GoogleMap googleMap;
	private XMLParser xmlParse;
	private Marker gMarker;
	private ProgressDialog loading;

	
	private String cityCode = "26";
	private String busSttnInfoInqireService = "BusSttnInfoInqireService";
	private String getSttnNoList = "getSttnNoList";
	private String getCrdntPrxmtSttnList = "getCrdntPrxmtSttnList";
	private String serviceKey = "ServiceKey=YOUR_SERVICE_KEY";
	private String parsingUrl = "http://openapi.tago.go.kr/openapi/service";
	private String paramLat = "gpsLati=";
	private String paramLng = "gpsLong=";
	/**
	 * Public and static, and replaced with a new helper on every onCreate.
	 */
	public static SqliteHelper helper;
	
	/**
	 * Used both as the map centre and as the gpsLati/gpsLong query values, which Java prints as
	 * "35.56357" and "129.12592".
	 */
	private float marketLat = 35.56357f;
	private float marketLng = 129.12592f;
	
	private ArrayList<BusStationInfoClass> busStationArr = new ArrayList<BusStationInfoClass>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_in_city);		

		// Opens "stations.db" at schema version 1; setDatafromDB reads from it through this
		// helper.
		helper = new SqliteHelper(this, "stations.db", null, 1);
		
		xmlParse = new XMLParser(parsingUrl+"/"+busSttnInfoInqireService+"/"+getCrdntPrxmtSttnList+"?"
				+paramLat+marketLat+"&"+paramLng+marketLng+"&"+serviceKey, 0);
		SupportMapFragment fMap = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.bus_in_city_map);
		googleMap = fMap.getMap();
		// Centres the camera on the fixed coordinate at zoom level 16 without animation.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marketLat, marketLng), 16));
		
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				// Because this returns a full view, the Maps API uses it for the whole window and
				// does not call getInfoContents.
				View view = getLayoutInflater().inflate(R.layout.info_window, null);
				TextView stationName = (TextView)view.findViewById(R.id.info_window_station_name);
				stationName.setText(marker.getTitle());
				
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
	            LatLng location = marker.getPosition();
	            double lat = location.latitude;
	            double lng = location.longitude;
	            Intent intent = new Intent(getApplicationContext(), StationActivity.class);
	            // Title and snippet were set to the station name and id when the marker was added
	            // in onPostExecute.
	            intent.putExtra("stationName", marker.getTitle());
	            intent.putExtra("stationId", marker.getSnippet());
	            intent.putExtra("lat", lat);
	            intent.putExtra("lng", lng);
	            startActivity(intent);
			}
		});
		
		long now = System.currentTimeMillis();
		SharedPreferences timeData = getSharedPreferences("timeCheck", MODE_PRIVATE);
		// Returns 0 when the key has never been written, which marks the first run.
		long savedTime = timeData.getLong("timeCheck", 0);
		Log.i("savedTime", ""+savedTime);
		  
		// Only 0 is tested; the stored time is never compared with now, so the network fetch
		// happens once per install.
		if(savedTime == 0){
			SharedPreferences.Editor edit = timeData.edit();
			edit.putLong("timeCheck", now);
			// commit writes synchronously, so the flag is saved before the fetch starts.
			edit.commit();
			System.out.println("@@@@@@@@@@@@@@parsing@@@@@@@@@@@@");
			xmlParse.fetchXML();
			LoadStationData loadStationData = new LoadStationData(0);
			loadStationData.execute();
		}
		else{
			LoadStationData loadStationData = new LoadStationData(1);
			loadStationData.execute();
		}
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	private void setDatafromDB(){
		System.out.println("@@@@@@@@@@@@@@LoadStationData@@@@@@@@@@@@");
		String stationName, stationId, stationLat, stationLng;
	    // The database and cursor are closed at the end of each call.
	    db = helper.getReadableDatabase();
	    Cursor c =db.rawQuery("Select * from station_info", null);
	    while (c.moveToNext()){
	    	stationName = c.getString(c.getColumnIndex("station_name"));
	    	stationId = c.getString(c.getColumnIndex("station_id"));
	    	stationLat = c.getString(c.getColumnIndex("station_lat"));
	    	stationLng = c.getString(c.getColumnIndex("station_lng"));
	    	
	    	// Uses the ten-argument station constructor; the six route and arrival fields are set
	    	// to empty strings.
	    	BusStationInfoClass stationData = new BusStationInfoClass(stationId, stationName, 
	    			stationLat, stationLng, "", "", "", "", "", "");
	    	// Rows are appended without clearing the list, so each call adds every row of the
	    	// table again.
	    	busStationArr.add(stationData);
	    }
	    c.close();
	    db.close();
	}
	
	class LoadStationData extends AsyncTask<Void, Void, Void> {
		private int mode;
		
		public LoadStationData(int mode){
			this.mode = mode;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = ProgressDialog.show(BusMainActivity.this, "", "최초 정류장 데이터 받아오는 중..", true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			if(mode == 0){
				// Assigns the parser's list only while its flag is set; once the flag clears,
				// setDatafromDB appends the database rows to whatever list is then held.
				while(xmlParse.parsing){
					busStationArr = xmlParse.getBusStationData();
				}
				setDatafromDB();
			}
			else if(mode == 1){
				setDatafromDB();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.i("XML","Station Arr size:"+busStationArr.size());
			for (int i = 0; i < busStationArr.size(); i++) {
				Log.i("XML", "Station Arr nodename:" + busStationArr.get(i).stationNm);
				// A marker is added per entry; stationLat and stationLng must parse as doubles, or
				// parseDouble throws.
				googleMap.addMarker(new MarkerOptions()
					.title(busStationArr.get(i).stationNm)
					.snippet(busStationArr.get(i).stationId)
					.position(new LatLng(Double.parseDouble(busStationArr.get(i).stationLat),Double.parseDouble(busStationArr.get(i).stationLng)))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.station_marker)))
					.setInfoWindowAnchor(0.5f, -0.1f);
			}
			loading.dismiss();
		}
		

	}

}
