/*
 * Plain mutable holder used for several kinds of rows: shop, event, route and station-arrival
 * data. The four constructors take only String arguments, so Java picks one by argument count
 * alone: 5 for event, 6 for shop, 8 for route and 10 for station. Each constructor sets only its
 * own group of fields. The shop and event fields default to an empty string, while every route,
 * station and time field stays null unless its constructor sets it.
 */
package net.solrivo.businfo;

public class BusStationInfoClass {
	public String shopTitle = "";
	public String shopAddress = "";
	public String shopItem = "";
	public String shopTel = "";
	public String shopLat = "";
	public String shopLng = "";
	
	public String eventTitle = "";
	public String eventContent = "";
	public String eventStartDate = "";
	public String eventEndDate = "";
	public String eventImg = "";

	/**
	 * Set only by the eight-argument route constructor; BusActivity splits these with
	 * getSeparatedTime, which needs at least two characters.
	 */
	public String startVehicleTime;
	public String endVehicleTime;
	public String intervalTime;
	public String routeId;
	public String routeNo;
	public String routeTp;
	public String startNodeNm;
	public String endNodeNm;
	public String stationId;
	public String stationNm;
	public String stationLat;
	public String stationLng;
	public String vehicleTp;
	public String arrPrevStationCnt;
	/**
	 * Set only by the ten-argument constructor; readers parse it as an integer and divide it by
	 * 60.
	 */
	public String arrTime;
	
	
	
	// for Event data list
	public BusStationInfoClass(String eventTitle, String eventContent, String eventStartDate, String eventEndDate, String eventImg) {
		this.eventTitle = eventTitle;
		this.eventContent = eventContent;
		this.eventStartDate = eventStartDate;
		this.eventEndDate = eventEndDate;
		this.eventImg = eventImg;
	}
	
	// for Shop data list
	public BusStationInfoClass(String shopTitle, String shopAddress, String shopItem, String shopTel, String shopLat, String shopLng) {
		this.shopTitle = shopTitle;
		this.shopAddress = shopAddress;
		this.shopItem = shopItem;
		this.shopTel = shopTel;
		this.shopLat = shopLat;
		this.shopLng = shopLng;
	}
	// for RouteNumber
	public BusStationInfoClass(String routeId, String routeNo, String routeTp, String startNodeNm,
			String startVehicleTime, String endNodeNm, String endVehicleTime, String intervalTime){
		// Chosen by an eight-argument call; the station fields stay null here, including arrTime
		// and arrPrevStationCnt.
		this.routeId = routeId;
		this.routeNo = routeNo;
		this.routeTp = routeTp;
		this.startNodeNm = startNodeNm;
		this.startVehicleTime = startVehicleTime;
		this.endNodeNm = endNodeNm;
		this.endVehicleTime = endVehicleTime;
		this.intervalTime = intervalTime;
	}
	
	// for Bus Station data list
	public BusStationInfoClass(String stationId, String stationNm, String stationLat, String stationLng, String routeId,
						String routeNo, String routeTp, String arrPrevStationCnt, String vehicleTp, String arrTime) {
		// Chosen by a ten-argument call; startNodeNm, endNodeNm and the vehicle time fields stay
		// null.
		this.stationId = stationId;
		this.stationNm = stationNm;
		this.stationLat = stationLat;
		this.stationLng = stationLng;
		this.routeId = routeId;
		this.routeNo = routeNo;
		this.routeTp = routeTp;
		this.arrPrevStationCnt = arrPrevStationCnt;
		this.vehicleTp = vehicleTp;
		this.arrTime = arrTime;
	}
}
