/*
 * Tests the bus screens against ServerStandIn with its clock fixed in the Asia/Seoul zone: the
 * station map near the market, one station's arrival list and a route's detail screen. Each test
 * starts at 01:02 UTC, which is 10:02 in Seoul (UTC+9). at() moves the clock, and a later refresh
 * click then shows the new arrival texts. Map content is read back as the TextViews in the map
 * fragment's view tree, and list rows are rendered through the adapter.
 */
package net.solrivo.businfo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.solrivo.alpsmarketnet.AppTest;
import net.solrivo.alpsmarketnet.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ServerStandIn;

public class BusTest extends AppTest {
    /**
     * Marker titles in the order the station map shows them; the fifth is the station used in
     * aStationNoBusServesSaysSo.
     */
    private static final List<String> NEAR_MARKET = List.of("알프스시장앞", "시장입구", "중앙사거리", "우체국", "문화센터");

    @Before
    public void tenToTenInSeoul() {
        at("2026-12-16T01:02:00Z");
    }

    private static void at(String instant) {
        // ServerStandIn.clock is static, so this instant holds for every screen opened afterwards
        // until at() sets another.
        ServerStandIn.clock = Clock.fixed(Instant.parse(instant), ZoneId.of("Asia/Seoul"));
    }

    /** The texts the map stand-in shows in a map fragment: the markers, then any info window. */
    private static List<TextView> mapViews(FragmentActivity activity, int mapId) {
        List<TextView> views = new ArrayList<>();
        collect(((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(mapId)).getView(), views);
        return views;
    }

    /**
     * The walk is depth-first in child order, so an open info window comes after the markers and
     * is read as the last view.
     */
    private static void collect(View view, List<TextView> views) {
        if (view instanceof TextView) {
            views.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private static List<String> titles(List<TextView> views) {
        List<String> titles = new ArrayList<>();
        views.forEach(v -> titles.add(v.getText().toString()));
        return titles;
    }

    private BusMainActivity openStationMap() throws InterruptedException {
        BusMainActivity map = Robolectric.buildActivity(BusMainActivity.class).setup().get();
        // Markers appear only after the stations load, so the helper waits up to 3 s for the first
        // one.
        await(3000, () -> !mapViews(map, R.id.bus_in_city_map).isEmpty());
        return map;
    }

    private <T extends FragmentActivity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // A fixed 300 ms sleep, followed by idle(), gives background loading time to finish before
        // the views are read.
        Thread.sleep(300);
        idle();
        return activity;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no convert view, reading the number text and
            // then the time text.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.bus_num_txt)).getText() + " "
                    + ((TextView) row.findViewById(R.id.bus_lefttime_txt)).getText());
        }
        return rows;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void stationsNearTheMarketAreFetchedOnceThenReadFromTheDatabase() throws Exception {
        BusMainActivity first = openStationMap();
        assertEquals(NEAR_MARKET, titles(mapViews(first, R.id.bus_in_city_map)));
        // The first open leaves five rows in station_info, and the second open must show the same
        // five titles.
        android.database.Cursor rows = BusMainActivity.helper.getReadableDatabase().rawQuery("select * from station_info", null);
        assertEquals(5, rows.getCount());
        rows.close();

        BusMainActivity second = openStationMap();
        assertEquals(NEAR_MARKET, titles(mapViews(second, R.id.bus_in_city_map)));
    }

    @Test
    public void aStationShowsItsArrivalsAndARouteItsDetails() throws Exception {
        BusMainActivity map = openStationMap();
        // Clicking the first marker adds its info window. Clicking that window starts
        // StationActivity with the station id and its latitude.
        mapViews(map, R.id.bus_in_city_map).get(0).performClick();
        List<TextView> shown = mapViews(map, R.id.bus_in_city_map);
        TextView infoWindow = shown.get(shown.size() - 1);
        assertEquals("알프스시장앞", infoWindow.getText().toString());
        infoWindow.performClick();
        Intent toStation = awaitStartedActivity(500);
        assertEquals("USB1001", toStation.getStringExtra("stationId"));
        assertEquals(35.56380, toStation.getDoubleExtra("lat", 0), 1e-6);

        StationActivity station = open(StationActivity.class, toStation);
        assertEquals("알프스시장앞", text(station, R.id.bus_station_name));
        ListView list = (ListView) station.findViewById(R.id.bus_station_bus_listview);
        assertEquals(List.of("100(시청방면) 잠시후 도착", "100(터미널방면) 약 12분 후(2번째 정류장 전)도착"), rows(list));

        // Three minutes later, at 10:05 Seoul time, the refreshed list is reordered: the 터미널방면 row
        // at 9 minutes now precedes the 시청방면 row at 14.
        at("2026-12-16T01:05:00Z");
        station.findViewById(R.id.btn_refresh).performClick();
        Thread.sleep(300);
        idle();
        assertEquals(List.of("100(터미널방면) 약 9분 후(2번째 정류장 전)도착", "100(시청방면) 약 14분 후(2번째 정류장 전)도착"), rows(list));

        // Position 1 is now the 시청방면 row, so the route screen shows that direction with the same
        // 14-minute estimate.
        list.performItemClick(null, 1, 0);
        BusActivity route = open(BusActivity.class, awaitStartedActivity(500));
        assertEquals("100", text(route, R.id.bus_no));
        assertEquals("시청방면", text(route, R.id.bus_direction));
        assertEquals("버스터미널", text(route, R.id.bus_start_station));
        assertEquals("06:00", text(route, R.id.bus_start_time));
        assertEquals("시청", text(route, R.id.bus_end_station));
        assertEquals("22:30", text(route, R.id.bus_end_time));
        assertEquals("약 15분", text(route, R.id.bus_interval_time));
        assertEquals("약 14분 후(2번째 정류장 전)도착", text(route, R.id.bus_arrive_time));

        // Twelve more minutes on, at 10:17 Seoul time, a refresh replaces the 14-minute estimate
        // with 잠시후 도착.
        at("2026-12-16T01:17:00Z");
        route.findViewById(R.id.btn_refresh).performClick();
        Thread.sleep(300);
        idle();
        assertEquals("잠시후 도착", text(route, R.id.bus_arrive_time));
    }

    @Test
    public void aStationNoBusServesSaysSo() throws Exception {
        // Built by hand with name, id and position extras, skipping the map.
        Intent intent = new Intent().putExtra("stationName", "문화센터").putExtra("stationId", "USB1005")
                .putExtra("lat", 35.5647).putExtra("lng", 129.1238);
        StationActivity station = open(StationActivity.class, intent);
        assertEquals(List.of("표시할 버스정보가 없습니다. "), rows((ListView) station.findViewById(R.id.bus_station_bus_listview)));
    }
}
