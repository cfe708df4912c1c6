/*
 * Tests the shop map screen opened for a shop post or a shop event, with shop data from
 * ServerStandIn and simulated GPS fixes. open() destroys any previous screen before building the
 * next, so the shop and controller fields always refer to the one just opened. Location only
 * matters after fix(), which advances the main looper six seconds before each update. The event
 * test uses fix() to move the user out of range and then into range, then accepts both event
 * dialogs.
 */
package net.solrivo.goshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.plugin.lib.ScriptInterface;

import java.util.ArrayList;
import java.util.List;

import net.solrivo.alpsmarketnet.AppTest;
import net.solrivo.alpsmarketnet.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

public class ShopTest extends AppTest {
    private ShopMainActivity shop;
    private org.robolectric.android.controller.ActivityController<ShopMainActivity> controller;

    /** Leaves the open shop map, and opens one as a shop_info:#id or event_info:#id#ev link does. */
    private void open(String postId, String eventId) throws InterruptedException {
        // Tearing down the previous screen first leaves only one ShopMainActivity alive between
        // calls.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // An empty eventId marks a shop link; any other value is sent as an event, as
        // event_info:#id#ev would be.
        controller = Robolectric.buildActivity(ShopMainActivity.class, new Intent()
                .putExtra("postId", postId).putExtra("eventId", eventId)
                .putExtra("infoFlag", eventId.isEmpty() ? "shop" : "event")).setup();
        shop = controller.get();
        // Waits until shop data arrives or a new toast appears; the toast case covers a post
        // without a usable record, where shopDataArr stays empty.
        int toasts = ShadowToast.shownToastCount();
        await(3000, () -> !shop.shopDataArr.isEmpty() || ShadowToast.shownToastCount() != toasts);
        // A short sleep and idle give the markers time to be added after the data arrives.
        Thread.sleep(50);
        idle();
    }

    /** The map's views: each marker (its title) and an open info window. */
    private List<View> mapViews() {
        ViewGroup frame = (ViewGroup) ((SupportMapFragment) shop.getSupportFragmentManager()
                .findFragmentById(R.id.bus_in_city_map)).getView();
        // Follows first children down to the LinearLayout whose children are the marker and info
        // window views.
        while (!(frame instanceof android.widget.LinearLayout)) {
            frame = (ViewGroup) frame.getChildAt(0);
        }
        List<View> views = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) {
            views.add(frame.getChildAt(i));
        }
        return views;
    }

    /** A location fix, past the five seconds the app asks between updates. */
    private void fix(double lat, double lng) {
        // Advancing six seconds first keeps consecutive fixes further apart than the five-second
        // update interval.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Current wall-clock time and elapsed realtime make the fix current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    private AlertDialog awaitEventDialog() throws InterruptedException {
        // Only a dialog that is still showing with the event title counts, so one dismissed in an
        // earlier round is ignored.
        return awaitAlert(2000, dialog -> dialog.isShowing() && "건어물 10% 할인".equals(title(dialog)));
    }

    @Test
    public void shopMarkerUserPositionLineAndModeButton() throws Exception {
        open("101", "");
        List<View> views = mapViews();
        assertEquals("알프스 건어물", ((TextView) views.get(0)).getText().toString());
        views.get(0).performClick();
        View window = mapViews().get(1);
        assertEquals("시장길 12", ((TextView) window.findViewById(R.id.info_window_shop_addr)).getText().toString());
        assertEquals("건어물, 멸치", ((TextView) window.findViewById(R.id.info_window_shop_item)).getText().toString());
        window.performClick();
        Intent dial = awaitStartedActivity(500);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:052-123-4567", dial.getDataString());
        // Two toggles before any fix bring the flag back to true.
        shop.modeBtn.performClick(); // both modes before the first fix
        shop.modeBtn.performClick();
        assertTrue(shop.mapModeFlag);

        fix(35.5650, 129.1270);
        // After the first fix, a further map view with an empty title is added after the shop
        // marker.
        assertEquals("", ((TextView) mapViews().get(mapViews().size() - 1)).getText().toString());
        // line is private, so reflection checks that it is set once a fix exists.
        java.lang.reflect.Field line = ShopMainActivity.class.getDeclaredField("line");
        line.setAccessible(true);
        assertNotNull(line.get(shop));

        // Each click flips mapModeFlag and the label: false shows 거리표시모드, true shows 나의위치모드.
        shop.modeBtn.performClick();
        assertFalse(shop.mapModeFlag);
        assertEquals("거리표시모드", shop.modeBtn.getText().toString());
        shop.modeBtn.performClick();
        assertTrue(shop.mapModeFlag);
        assertEquals("나의위치모드", shop.modeBtn.getText().toString());
    }

    @Test
    public void shopWithoutPhoneToastsAndShopsWithoutPositionOrRecordGetNoMarker() throws Exception {
        // Post 102 gets a marker but has no phone number, so clicking its info window shows a
        // toast instead of dialling.
        open("102", "");
        mapViews().get(0).performClick();
        mapViews().get(1).performClick();
        assertEquals("등록 된 전화번호가 없습니다.", ShadowToast.getTextOfLatestToast());

        // Post 103 gets no marker and neither does 999; 999 adds exactly one toast and leaves the
        // latest dialog not showing.
        open("103", "");
        assertTrue(mapViews().isEmpty());
        int toasts = ShadowToast.shownToastCount();
        open("999", "");
        assertTrue(mapViews().isEmpty());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("상점 위치정보를 확인할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Accepts the event dialog and its confirmation; returns once the site holds the take. */
    private boolean confirmEvent(String userId) throws InterruptedException {
        // The first positive click accepts the event and the second accepts the confirmation that
        // follows; it then waits until ServerStandIn records the take for this user and event 7.
        awaitEventDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return await(2000, () -> ServerStandIn.tookEvent(userId, "7"));
    }

    @Test
    public void eventWithinFiftyMetresIsConfirmedToTheSiteByPhoneElseMac() throws Exception {
        // With a phone number set, the take is recorded under PHONE.
        new ScriptInterface().setPhoneNumber(PHONE);
        open("101", "7");
        // This fix shows no event dialog within two seconds; the next fix does.
        fix(35.5650, 129.1270);
        assertNull(awaitEventDialog());
        fix(35.56378, 129.12600);
        assertTrue(confirmEvent(PHONE));

        // With the phone number cleared, the MAC address identifies the user. The new fix is
        // 0.00038 degrees of latitude, about 42 m, south of the one accepted above, and is
        // accepted too.
        ScriptInterface.phoneNumber = "";
        ScriptInterface.macAddr = "02:00:00:00:00:07";
        open("101", "7");
        fix(35.56340, 129.12600);
        assertTrue(confirmEvent("02:00:00:00:00:07"));
    }
}
