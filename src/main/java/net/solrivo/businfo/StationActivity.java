/*
 * Shows the arrival list for one bus stop. It reads the stop's id, name and coordinates from the
 * launching Intent, centres a fixed map on the stop, and builds a query from the city code and
 * stop id for an XMLParser in mode 1. Each load calls fetchXML, which downloads and parses on its
 * own thread, then runs LoadStationData, which waits until the parser clears its parsing flag and
 * hands the resulting list to the list adapter. Tapping a row opens BusActivity for that route at
 * this stop.
 */
package net.solrivo.businfo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import net.solrivo.alpsmarketnet.R;

public class StationActivity extends FragmentActivity {
	
	//***********************************************************************
	//       멤버변수
	//***********************************************************************
	
	private ListView busList;
	private ProgressBar loading;
	private Button refreshBtn;
	private TextView stationNameTxt;
	
	private String stationId;
	private String stationName;
	private double stationLat;
	private double stationLng;
	
	/**
	 * The city code is the same in every request this screen builds; only the stop id varies.
	 */
	private String cityCode = "26";
	private String ArvlInfoInqireService = "ArvlInfoInqireService";
	private String getSttnNoList = "getSttnAcctoArvlPrearngeInfoList";
	private String getSttnSpcifyNoList = "getSttnAcctoSpcifyRouteBusArvlPrearngeInfoList";
	private String serviceKey = "ServiceKey=YOUR_SERVICE_KEY";
	private String parsingUrl = "http://openapi.tago.go.kr/openapi/service";
	private String paramCityCode = "cityCode=";
	private String paramStationId = "nodeId=";
	
	private BusListAdapter busAdapter;
	private ArrayList<BusStationInfoClass> busDataArr = new ArrayList<BusStationInfoClass>();
	
	private XMLParser xmlParse;
	
	// google map
	private GoogleMap googleMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bus_in_city_station);	
		
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		// All four extras are read without checks, and stationName is reused later by the click
		// handler when it opens BusActivity.
		stationId = data.getString("stationId");
		stationName = data.getString("stationName");
		stationLat = data.getDouble("lat");
		stationLng = data.getDouble("lng");
			
		refreshBtn = (Button)findViewById(R.id.btn_refresh);
		stationNameTxt = (TextView)findViewById(R.id.bus_station_name);
		busList = (ListView)findViewById(R.id.bus_station_bus_listview);		
		loading = (ProgressBar)findViewById(R.id.parse_loading);
		
		stationNameTxt.setText(stationName);
		
		// The adapter starts with the empty busDataArr. LoadStationData then replaces the
		// adapter's own busDataArr reference with the parser's list, so after the first load this
		// field and the adapter no longer share a list.
		busAdapter = new BusListAdapter(busDataArr, R.layout.bus_list_item,
				getApplicationContext());
		busList.setAdapter(busAdapter);
		
		// 선택된 버스번호 조회
		busList.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				String routeid, routeno, nodeid;				
				// Rows are read from the adapter's list rather than busDataArr, because that is
				// the list LoadStationData swaps in.
				routeid = busAdapter.busDataArr.get(position).routeId;
				routeno = busAdapter.busDataArr.get(position).routeNo;
				nodeid = busAdapter.busDataArr.get(position).stationId;
				
				Intent intent = new Intent(getApplicationContext(),
						BusActivity.class);
				intent.putExtra("routeId", routeid);
				intent.putExtra("routeNo", routeno);
				intent.putExtra("stationId", nodeid);
				intent.putExtra("stationName", stationName);
				
				startActivity(intent);
			}
		});
		
		
		// 버스정보 지도 초기화
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bus_station_map)).getMap();		
		// Zoom 17 frames the stop closely, and with scroll gestures off the map stays centred on
		// the stop's marker.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stationLat, stationLng), 17));
		googleMap.getUiSettings().setScrollGesturesEnabled(false);
		// 정류장 위치 마커 표출
		googleMap.addMarker(new MarkerOptions().position(new LatLng(stationLat, stationLng))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.station_marker)));
					
		
		// 웹서버 파싱
		xmlParse = new XMLParser(parsingUrl+"/"+ArvlInfoInqireService+"/"+getSttnNoList+"?"+
				paramCityCode+cityCode+"&"+paramStationId+stationId+"&"+serviceKey, 1);		
		// fetchXML sets parsing to true before it returns, so the task started next waits for this
		// fetch instead of finding a finished flag.
		xmlParse.fetchXML();
		
		LoadStationData loadStationData = new LoadStationData();
		loadStationData.execute();
		
		refreshBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "도착정보를 갱신합니다.", Toast.LENGTH_SHORT).show();				
				// Same order as at startup: fetchXML has to run before the new task so that the
				// task waits on the fresh request.
				xmlParse.fetchXML();
				
				LoadStationData loadStationData = new LoadStationData();
				loadStationData.execute();
			}
		});
		
	}

	//***********************************************************************
	//       도착정보 표시 스레드
	//***********************************************************************
		
	class LoadStationData extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner stays visible until onPostExecute hides it after the list is refreshed.
			loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {			
			
			// 파싱 완료까지 대기
			while(xmlParse.parsing){
				
			}
			
			// Reached only after fetchXML's thread sets parsing to false, so this is either the
			// new list or, after a failed fetch, an empty one.
			busAdapter.busDataArr = xmlParse.getBusStationData();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.i("XML", "Station Arr size:"+ busAdapter.busDataArr.size());			
			for(int i=0; i<busAdapter.busDataArr.size(); i++)
				Log.i("XML", "Station Arr nodename:"+ busAdapter.busDataArr.get(i).routeNo);
			// An empty result gets a single placeholder row. In the ten-field constructor the
			// message takes the route-number slot and "empty" the route-type slot, so the row
			// shows the message where a route number would appear.
			if(busAdapter.busDataArr.size() == 0){
				BusStationInfoClass nullData = new BusStationInfoClass("", "", "", "", "",
						"표시할 버스정보가 없습니다.", "empty", "", "", "");
				busAdapter.busDataArr.add(nullData);
			}			
			busAdapter.notifyDataSetChanged();	// listview 갱신
			loading.setVisibility(View.GONE);
		}
	}
}
