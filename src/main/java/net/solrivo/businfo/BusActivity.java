/*
 * Shows the arrival time and the route details for one bus route at one station. onCreate reads
 * routeId, stationId and stationName from the launching intent. It builds two request URLs to the
 * open transit API, one for route info and one for arrivals at the station, and calls fetchXML on
 * both parsers. It then runs LoadStationData, which waits in the background until each parser's
 * parsing flag clears and copies the parsers' lists into busDataArr and busDataArr_station. On the
 * UI thread, onPostExecute fills the arrival text from the station list and the route fields from
 * the first route entry. The refresh button fetches only the arrival data again.
 */
package net.solrivo.businfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.solrivo.alpsmarketnet.R;

public class BusActivity extends FragmentActivity{
	
	/**
	 * Shared by the task's onPreExecute and onPostExecute; it is shown before the background work
	 * and dismissed at the end of every onPostExecute run.
	 */
	private ProgressDialog loading;
	
	private TextView busNoTxt, busDirectionTxt, busArriveTime, busStartStation, busStartTime;
	private TextView busEndStation, busEndTime, intervalTime;
	private TextView stationNameTxt;
	private Button refreshBtn;
	
	private String routeId, stationId, stationName;
	private String cityCode = "26";
	
	private String ArvlInfoInqireService = "ArvlInfoInqireService";
	private String getSttnNoList = "getSttnAcctoArvlPrearngeInfoList";

	private String BusRouteInfoInqireService = "BusRouteInfoInqireService";
	private String getRouteList = "getRouteNoList";
	private String getRouteInfoIem = "getRouteInfoIem";
	
	/**
	 * Appended as the last query parameter of both request URLs.
	 */
	private String serviceKey = "ServiceKey=YOUR_SERVICE_KEY";
	private String parsingUrl = "http://openapi.tago.go.kr/openapi/service";
	
	private String paramCityCode = "cityCode=";
	private String paramRouteId = "routeId=";
	private String paramRouteNo = "routeNo=";
	private String paramStationId = "nodeId=";
	private XMLParser xmlParse, xmlParse_station;
	
	/**
	 * Both lists are replaced whole by the background task and read only in onPostExecute, after
	 * doInBackground has returned.
	 */
	private ArrayList<BusStationInfoClass> busDataArr = new ArrayList<BusStationInfoClass>();
	private ArrayList<BusStationInfoClass> busDataArr_station = new ArrayList<BusStationInfoClass>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_in_city_bus_info);
		Intent intent = getIntent();
		// The intent must carry extras: data is used without a null check, and an absent key
		// leaves the matching field null, which then appears literally as "null" in the URLs.
		Bundle data = intent.getExtras();
		routeId = data.getString("routeId");
		stationId = data.getString("stationId");
		stationName = data.getString("stationName");
		
		stationNameTxt = (TextView)findViewById(R.id.bus_station_name);
		busNoTxt = (TextView)findViewById(R.id.bus_no);		
		busDirectionTxt = (TextView)findViewById(R.id.bus_direction);
		busArriveTime = (TextView)findViewById(R.id.bus_arrive_time);
		busStartStation = (TextView)findViewById(R.id.bus_start_station);
		busStartTime = (TextView)findViewById(R.id.bus_start_time);
		busEndStation = (TextView)findViewById(R.id.bus_end_station);
		busEndTime = (TextView)findViewById(R.id.bus_end_time);
		intervalTime = (TextView)findViewById(R.id.bus_interval_time);
		
		refreshBtn = (Button)findViewById(R.id.btn_refresh);
		
		stationNameTxt.setText(stationName);
		
		// Resulting shape:
		// parsingUrl/BusRouteInfoInqireService/getRouteInfoIem?cityCode=26&routeId=<routeId>&ServiceKey=...;
		// the station URL differs only in service, operation and nodeId.
		xmlParse = new XMLParser(parsingUrl+"/"+BusRouteInfoInqireService+"/"+getRouteInfoIem+"?"
				+paramCityCode+cityCode+"&"+paramRouteId+routeId+"&"+serviceKey, 2);
		xmlParse_station = new XMLParser(parsingUrl+"/"+ArvlInfoInqireService+"/"+getSttnNoList+"?"
				+paramCityCode+cityCode+"&"+paramStationId+stationId+"&"+serviceKey, 1);
		// Both fetches start before the task is created, because doInBackground only waits on the
		// parsers' parsing flags and does not start them.
		xmlParse.fetchXML();
		xmlParse_station.fetchXML();
		
		// Mode 0 waits for both parsers and takes both lists.
		LoadStationData loadStationData = new LoadStationData(0);
		loadStationData.execute();

		refreshBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(getApplicationContext(), "도착정보를 갱신합니다.", Toast.LENGTH_SHORT).show();
					// Only the arrival parser is fetched again; busDataArr keeps the route data
					// from the first load, so onPostExecute redraws the route fields with the same
					// values.
					xmlParse_station.fetchXML();
					LoadStationData loadStationData = new LoadStationData(1);
					loadStationData.execute();
					
				}
			});
	}

	/**
	 * Inserts a colon after the first two characters, e.g. "0530" becomes "05:30"; input shorter
	 * than two characters makes substring throw.
	 */
	private String getSeparatedTime(String time){
		String timeHead = time.substring(0, 2);
		String timeTail = time.substring(2);
		
		return timeHead+":"+timeTail;
	}
	
	/**
	 * mode 0 waits on both parsers and mode 1 waits only on the arrival parser; any other value
	 * copies nothing, and onPostExecute redraws from the existing lists.
	 */
	class LoadStationData extends AsyncTask<Void, Void, Void> {
		private int mode;
		
		public LoadStationData(int mode){
			this.mode = mode;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = ProgressDialog.show(BusActivity.this, "", "데이터를 받아오는 중", true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each empty loop spins until that parser's parsing flag is false, so the
			// getBusStationData calls below run only after parsing has ended.
			if(mode == 0){
				while(xmlParse.parsing);
				while(xmlParse_station.parsing);
				busDataArr = xmlParse.getBusStationData();
				busDataArr_station = xmlParse_station.getBusStationData();
			}
			else if(mode == 1){
				while(xmlParse_station.parsing);
				busDataArr_station = xmlParse_station.getBusStationData();
			}
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.i("XML","Bus Arr size:"+busDataArr.size());
			Log.i("XML","Station Arr size:"+busDataArr_station.size());
			for (int i = 0; i < busDataArr.size(); i++) {
				Log.i("XML", "Bus Arr nodename:" + busDataArr.get(i).routeNo);
			}
			// Every entry whose routeId matches this activity's routeId overwrites busArriveTime,
			// so the last match in list order is the one shown; with no match the text is left
			// unchanged.
			if (busDataArr_station.size() > 0){
				
				for (int i = 0; i < busDataArr_station.size(); i++) {
					if(busDataArr_station.get(i).routeId.equals(routeId)) {
						String routeTp = busDataArr_station.get(i).routeTp;
						String arrTime = busDataArr_station.get(i).arrTime;
						String arrPrevStationCnt = busDataArr_station.get(i).arrPrevStationCnt;
						
						//필터: 도착정보가 없을때 10초 후로 지정
						if(routeTp.equals("empty")) arrTime = "10";
						
						// Integer division by 60, e.g. "150" gives 2 and "400" gives 6; a
						// non-numeric arrTime makes parseInt throw.
						int arrTimeMin = Integer.parseInt(arrTime)/60;
						String timeStr, stationStr;
						String busLeftTimeStr;
						
						timeStr = "약 "+arrTimeMin+"분 후";
						stationStr = "("+arrPrevStationCnt+"번째 정류장 전)";
						
						//필터1: arrTimeMin >= 3일때는 분으로 도착예정시간 표시함.
						if(arrTimeMin < 3 && !routeTp.equals("empty")) {
							busLeftTimeStr = "잠시후 도착";
						}else if(routeTp.equals("empty")) {
							busLeftTimeStr = "버스 도착정보가 없습니다.";
						}else{
							busLeftTimeStr = timeStr+stationStr+"도착";
						}
						System.out.println("$$$$$$$$$$$$$$$$$$$$$$:"+busLeftTimeStr);
						busArriveTime.setText(busLeftTimeStr);
					}
				}
				
			}
			if (busDataArr.size() > 0){
				// routeNo must contain "(", otherwise routeNoArr[1] throws; e.g. "100(A)" gives
				// the number "100" and, after the split on ")", the direction "A".
				String[] routeNoArr = busDataArr.get(0).routeNo.split("\\(");
				String[] routeDirectionArr= routeNoArr[1].split("\\)");
				String startTime = getSeparatedTime(busDataArr.get(0).startVehicleTime);
				String endTime = getSeparatedTime(busDataArr.get(0).endVehicleTime);
				
				busNoTxt.setText(routeNoArr[0]);
				busDirectionTxt.setText(routeDirectionArr[0]);
				busStartStation.setText(busDataArr.get(0).startNodeNm);
				busStartTime.setText(startTime);
				busEndStation.setText(busDataArr.get(0).endNodeNm);
				busEndTime.setText(endTime);
				intervalTime.setText("약 "+busDataArr.get(0).intervalTime+"분");
			}
			loading.dismiss();
		}
		

	}
}
