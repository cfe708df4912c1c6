/*
 * Downloads an XML document from a URL fixed at construction and turns each item element into a
 * BusStationInfoClass, or in mode 0 into a database row. fetchXML sets the volatile parsing flag
 * and starts a thread that opens the connection and runs parseXML. The thread stores the resulting
 * list and then clears the flag, so callers poll parsing and only afterwards read
 * getBusStationData. parseXML walks pull-parser events: it keeps the latest text, assigns it to
 * the field named by each closing tag, and on a closing item tag builds one entry according to
 * mode.
 */
package net.solrivo.businfo;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {
	
	//***********************************************************************
	//       멤버변수
	//***********************************************************************
	
	private String theUrl;
    
    private XmlPullParserFactory xmlFactoryObject;
    /**
     * Holds the result of the latest fetch; each fetch replaces it as a whole rather than adding
     * to it.
     */
    private ArrayList<BusStationInfoClass> busStationDataArr = new ArrayList<BusStationInfoClass>();
    /**
     * Starts true so that a reader polling before the first fetch completes keeps waiting. It is
     * volatile so that the polling thread sees the worker thread's write.
     */
    public volatile boolean parsing = true;
    
    // mode = 0 : DB 저장용 파서
    // mode = 1 : 버스정류장 표시용 파서
    // mode = 2 : 버스정보 표시용 파서
    // mode = 3 : 주변상가 표시용 파서
    // mode = 4 : 이벤트 표시용 파서
    private int mode;
    
    /**
     * Used only in mode 0, where the writable database is fetched again for every item.
     */
    private SQLiteDatabase db;
    
    //***********************************************************************
    //       생성자
    //***********************************************************************
    
    public XMLParser(String url, int m){
    	// The URL is used exactly as given, query string included; mode decides which fields each
    	// item becomes.
    	theUrl = url;
        mode = m;
        
    }

    //***********************************************************************
    //       XML 파서
    //***********************************************************************
    
    public ArrayList<BusStationInfoClass> parseXML(XmlPullParser myParser) {
    	
    	// Holds the text of the most recent TEXT event, which END_TAG copies into the field named
    	// by the closing tag.
    	String text="";
    	ArrayList<BusStationInfoClass> tmpDataArr = new ArrayList<BusStationInfoClass>();
    	
	    try {
	        // Field values persist across events and are reset at each opening item tag, so a tag
	        // missing from one item does not carry over the previous item's value.
	        String dataId = "";		           
	        String dataName = "";		
	        String dataLat = "";	
	        String dataLng = "";		
	        String routeId = "";		
	        String routeNo = "";		        
	        String routeTp = "";		        
	        String arrPrevStationCnt = "";		        
	        String vehicleTp = "";		        
	        String arrTime = "";		// 정류장 정보
	        String startNodeNm = "";		        
	        String startVehicleTime = "";		       
	        String endNodeNm = "";		        
	        String endVehicleTime = "";		        
	        String intervalTime = "";	// 버스정보	        
	        String shopTitle = "";		
	        String shopAddress = "";		
	        String shopItem = "";		
	        String shopTel = "";		
	        String shopLat = "";		
	        String shopLng = "";		// 주변상가 정보	        
	        String eventTitle = "";
	        String eventContent = "";
	        String eventStartDate = "";
	        String eventEndDate = "";
	        String eventImg = "";		// 이벤트 정보
	        // Route number of the last item added in mode 1, so it is deliberately never reset per
	        // item. It starts empty, so a first item whose route number is empty is skipped as
	        // well.
	        String checkNo = "";
	        
	        int event = myParser.getEventType();
	        String tagName;
	        
	        // 파싱 루프
	        while (event != XmlPullParser.END_DOCUMENT) {
	            // getName gives null for TEXT events, but tagName is only compared under START_TAG
	            // and END_TAG.
	            tagName = myParser.getName();

	            switch (event) {
	                // item tag 시작
	                case XmlPullParser.START_TAG:
	                	// 빈 태그는 TEXT 이벤트가 없으므로 이전 태그의 text가 남지 않게 비움
	                	text = "";
	                	if(tagName.equals("item")){
	                		dataId = "";		           
					        dataName = "";		
					        dataLat = "";	
					        dataLng = "";		
					        routeId = "";		
					        routeNo = "";		        
					        routeTp = "";		        
					        arrPrevStationCnt = "";		        
					        vehicleTp = "";		        
					        arrTime = "";		// 정류장 정보
					        startNodeNm = "";		        
					        startVehicleTime = "";		       
					        endNodeNm = "";		        
					        endVehicleTime = "";		        
					        intervalTime = "";	// 버스정보	        
					        shopTitle = "";		
					        shopAddress = "";		
					        shopItem = "";		
					        shopTel = "";		
					        shopLat = "";		
					        shopLng = "";		// 주변상가 정보
					        eventTitle = "";
					        eventContent = "";
					        eventStartDate = "";
					        eventEndDate = "";
					        eventImg = "";		// 이벤트 정보
	                	}
	                	break;
	                // tag 사이 text 범주
	                case XmlPullParser.TEXT:
	                    text = myParser.getText();
	                    break;
	                
	                // 현재 tag 종료
	                case XmlPullParser.END_TAG:
	                	// Tag names are matched exactly and case-sensitively: the transit tags are
	                	// lowercase, while the shop and event tags are camelCase. Unknown tags are
	                	// ignored. The three interval tags all write intervalTime, so the one that
	                	// closes last in an item wins; for example, intervaltime followed by
	                	// intervalsuntime leaves the intervalsuntime value.
	                	if(tagName.equals("gpslati"))
	                		dataLat = text;
	                	else if(tagName.equals("gpslong"))
	                		dataLng = text;
	                	else if(tagName.equals("nodeid"))
	                		dataId = text;
	                	else if(tagName.equals("nodenm"))
	                		dataName = text;
	                	else if(tagName.equals("arrprevstationcnt"))
	                		arrPrevStationCnt = text;
	                	else if(tagName.equals("arrtime"))
	                		arrTime = text;
	                	else if(tagName.equals("routeid"))
	                		routeId = text;
	                	else if(tagName.equals("routeno"))
	                		routeNo = text;
	                	else if(tagName.equals("routetp"))
	                		routeTp = text;
	                	else if(tagName.equals("startnodenm"))
	                		startNodeNm = text;
	                	else if(tagName.equals("startvehicletime"))
	                		startVehicleTime = text;
	                	else if(tagName.equals("endnodenm"))
	                		endNodeNm = text;
	                	else if(tagName.equals("endvehicletime"))
	                		endVehicleTime = text;
	                	else if(tagName.equals("intervaltime") || tagName.equals("intervalsattime") || tagName.equals("intervalsuntime"))
	                		intervalTime = text;	                	
	                	else if(tagName.equals("shopTitle"))
	                		shopTitle = text;
	                	else if(tagName.equals("shopAddress"))
	                		shopAddress = text;
	                	else if(tagName.equals("shopItem"))
	                		shopItem = text;
	                	else if(tagName.equals("shopTel"))
	                		shopTel = text;
	                	else if(tagName.equals("shopLat"))
	                		shopLat = text;
	                	else if(tagName.equals("shopLng"))
	                		shopLng = text;
	                	else if(tagName.equals("eventTitle"))
	                		eventTitle = text;
	                	else if(tagName.equals("eventContent"))
	                		eventContent = text;
	                	else if(tagName.equals("eventStartDate"))
	                		eventStartDate = text;
	                	else if(tagName.equals("eventEndDate"))
	                		eventEndDate = text;
	                	else if(tagName.equals("eventImg")) {
							eventImg = text;							
						}		     
	                	// item tag 종료
	                    else if (tagName.equals("item")) {
	                    	// DB 저장
	                    	if(mode == 0){
	                    		// Inserts one station_info row per item, with the coordinates
	                    		// stored as the text read from the XML. Nothing goes into
	                    		// tmpDataArr in this mode, so mode 0 returns an empty list.
	                    		db = BusMainActivity.helper.getWritableDatabase();
								ContentValues values = new ContentValues();
								values.put("station_name", dataName);
								values.put("station_id", dataId);
								values.put("station_lat", dataLat);
								values.put("station_lng", dataLng);
								db.insert("station_info", null, values);
	                    	}
	                    	// 버스정류장 표시용
	                    	else if(mode == 1) {        
	                    		
	                    		// 연속된 중복데이터 제외
	                    		if(checkNo.equals(routeNo))
	                    			break;
	                    		else
	                    			checkNo = routeNo;
	                    		// Reached only when the route number differs from the last one
	                    		// added. The break above exits only the switch, so the loop still
	                    		// advances to the next event. Only consecutive repeats are
	                    		// dropped: route numbers A, A, B, A yield A, B, A.
	                    		System.out.println("@@@@@@@@@@@@@@@parse routeTp:"+routeTp+"@@@@@@@@@@@@@@@@@");
	                        	// No tag assigns vehicleTp, so it stays empty in every mode 1 row.
	                        	BusStationInfoClass stationData = new BusStationInfoClass(dataId, dataName, dataLat, dataLng,
	                        			routeId, routeNo, routeTp, arrPrevStationCnt, vehicleTp, arrTime);
	                        	tmpDataArr.add(stationData);
	                    	}
	                    	
	                    	// 버스정보 표시용
	                    	else if(mode == 2){
	                    		// Mode 2 uses the eight-field constructor: route id, number and
	                    		// type, start and end stop names with their times, and the
	                    		// interval.
	                    		BusStationInfoClass stationData = new BusStationInfoClass(routeId, routeNo, routeTp,
	                    				startNodeNm, startVehicleTime, endNodeNm, endVehicleTime, intervalTime);
	                    		tmpDataArr.add(stationData);
	                    	}
	                    	
	                    	// 주변상가 표시용
	                    	else if(mode == 3){	                    		
	                    		// Mode 3 keeps the shop coordinates as strings, exactly as read.
	                    		BusStationInfoClass stationData =
	                    				new BusStationInfoClass(shopTitle, shopAddress, shopItem, shopTel, shopLat, shopLng);	                    		
	                    		tmpDataArr.add(stationData);
	                    	}
	                    	
	                    	// 이벤트 표시용                    	                    	
	                    	else if(mode == 4){	                    		                    		
	                    		BusStationInfoClass stationData =
	                    				new BusStationInfoClass(eventTitle, eventContent,
	                    						eventStartDate, eventEndDate, eventImg);	                    		
	                    		tmpDataArr.add(stationData);
	                    	}                    	
	                    }  
	                    break;
	            }
	            // 다음 이벤트로 이동
	            event = myParser.next();
	        }	        
	    } catch (Exception e) {
	        // On a parse error, the items completed before the error are still returned, because
	        // tmpDataArr is returned after the catch.
	        e.printStackTrace();
	    }
	    System.out.println("@@@@@@@@@@@@@@@tmpDataArr size:"+tmpDataArr.size()+"@@@@@@@@@@@@@@@@@");
	    return tmpDataArr;
	}
	
	//***********************************************************************
	//       xml url로 부터 데이터 파싱 처리
	//***********************************************************************
	
	public void fetchXML() {
		// 새 파싱 완료 전까지 대기 상태로 설정
		parsing = true;
        // Each call starts its own thread and nothing waits for an earlier one, so
        // busStationDataArr ends up holding the list from whichever thread finishes last.
        Thread thread = new Thread(new Runnable() {        	
            @Override
            public void run() {                
            	try {
            		// 인증키가 로그에 남지 않도록 쿼리 제외
            		int queryStart = theUrl.indexOf('?');
            		// With no '?' in the URL, the whole URL is logged.
            		Log.i("XML", "url:"+(queryStart < 0 ? theUrl : theUrl.substring(0, queryStart)));
                    URL url = new URL(theUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // getInputStream sends the request; a network failure or an HTTP error status
                    // throws here and lands in the catch below.
                    InputStream stream = conn.getInputStream();

                    xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();

                    myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take the encoding from the document itself.
                    myparser.setInput(stream, null);

                    // The list is stored before parsing is cleared below, so a reader that sees
                    // the volatile flag become false also sees this list.
                    busStationDataArr = parseXML(myparser);
                    System.out.println("@@@@@@@@@@@@@@@busStationDataArr size:"+busStationDataArr.size()+"@@@@@@@@@@@@@@@@@");
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // 실패한 취득은 이전 결과를 남기지 않음
                    busStationDataArr = new ArrayList<BusStationInfoClass>();
                }
                // Runs after the try and its catch, so parsing is cleared both on success and
                // after a caught Exception.
                parsing = false;
            }
        });
        thread.start();
    }
	
    //***********************************************************************
    //       데이터 취득
    //***********************************************************************
    
    public ArrayList<BusStationInfoClass> getBusStationData() {
        // Returns the field's list itself, not a copy, so a caller that adds to it changes this
        // parser's stored result until the next fetch replaces it.
        return busStationDataArr;
    }

}
