/*
 * ListView adapter that draws one row per BusStationInfoClass entry, showing the route number, an
 * icon chosen by route type and an arrival text. It applies the same minute rule as BusActivity,
 * except that a row with no arrival data shows blank text and no icon.
 */
package net.solrivo.businfo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.solrivo.alpsmarketnet.R;

public class BusListAdapter extends BaseAdapter{
	public ArrayList<BusStationInfoClass> busDataArr = new ArrayList<BusStationInfoClass>();
	private LayoutInflater inflater;
	private Context context;
	private int layout;
	
	/**
	 * The list is kept by reference, so later changes to the caller's list show up once the list
	 * view redraws.
	 */
	public BusListAdapter(ArrayList<BusStationInfoClass> busDataArr, int layout, Context context){
		this.busDataArr = busDataArr;
		this.layout = layout;
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.i("XML","busDataArr Size:"+busDataArr.size());
	}
	@Override
	public int getCount() {
		return busDataArr.size();
	}

	@Override
	public Object getItem(int position) {
		return busDataArr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused. When routeTp is "empty" the icon is cleared, so a recycled row
		// does not keep the previous row's icon.
		if(convertView == null){
			convertView = inflater.inflate(layout, parent, false);
		}
		
		ImageView busType = (ImageView)convertView.findViewById(R.id.bus_type_img);
		TextView busNum = (TextView)convertView.findViewById(R.id.bus_num_txt);
		TextView busLeftTime = (TextView)convertView.findViewById(R.id.bus_lefttime_txt);
		
		String routeNo = busDataArr.get(position).routeNo;
		String routeTp = busDataArr.get(position).routeTp;
		String arrTime = busDataArr.get(position).arrTime;
		
		//필터: 도착정보가 없을때 10초 후로 지정
		if(routeTp.equals("empty")) arrTime = "10";
		// Read before the minute math so that every branch below can use it.
		String arrPrevStationCnt = busDataArr.get(position).arrPrevStationCnt;
		busNum.setText(routeNo);

        // 도착정보가 없을때는 이미지를 비움
        if(routeTp.equals("시외")) busType.setImageResource(R.drawable.out_city);
        else if(!routeTp.equals("empty")) busType.setImageResource(R.drawable.in_city);
        else busType.setImageDrawable(null);
        
        // Whole minutes from integer division, e.g. arrTime "179" gives 2 and "180" gives 3; a
        // non-numeric value throws.
        int arrTimeMin = Integer.parseInt(arrTime)/60;
        String timeStr, stationStr;
        String busLeftTimeStr;
        
        timeStr = "약 "+arrTimeMin+"분 후";
        stationStr = "("+arrPrevStationCnt+"번째 정류장 전)";

        //필터2: arrTimeMin >= 3일때는 분으로 도착예정시간 표시함.
        if(arrTimeMin < 3 && !routeTp.equals("empty")) {
            busLeftTimeStr = "잠시후 도착";
        }else if(routeTp.equals("empty")) {
            busLeftTimeStr = "";
        }else{
            busLeftTimeStr = timeStr+stationStr+"도착";
        }
        busLeftTime.setText(busLeftTimeStr);
		
		return convertView;
	}
	

}
