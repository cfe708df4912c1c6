/*
 * Checks SettingActivity's three check boxes, stored in the preferences "tkdsetting", and how push
 * settings reach the site. It then checks how a received push becomes AlimActivity, a notification
 * with id 0 and a badge count. openSettingsOfRegisteredDevice first registers the device through
 * ScriptInterface.addAccount, so the site holds push "1". push broadcasts a C2DM receive intent
 * and returns the activity it starts, or null.
 */
package net.solrivo.alpsmarketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.plugin.lib.ScriptInterface;

import launcher.AppLauncher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

public class SettingsAndPushTest extends AppTest {

    private SettingActivity openSettingsOfRegisteredDevice(String regId) throws InterruptedException {
        ScriptInterface.regId = regId;
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // addAccount registers regId with the site; the wait below confirms that before any
        // setting changes.
        new ScriptInterface().addAccount(settings);
        assertTrue(await(2000, () -> ServerStandIn.device(regId) != null));
        // Starting from "1" makes a later "0" show that a change was sent.
        assertEquals("1", ServerStandIn.device(regId).get("push"));
        return settings;
    }

    private CheckBox box(SettingActivity settings, int id) {
        return (CheckBox) settings.findViewById(id);
    }

    @Test
    public void boxesShowTheStoredSettingsOnByDefault() {
        // Only sound is stored, as "0"; push and vibration have no value and are expected ticked.
        context.getSharedPreferences("tkdsetting", 0).edit().putString("sound_onoff", "0").commit();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(box(settings, R.id.push_onoff).isChecked());
        assertFalse(box(settings, R.id.sound_onoff).isChecked());
        assertTrue(box(settings, R.id.vibration_onoff).isChecked());
        box(settings, R.id.vibration_onoff).performClick();
        // A click writes the new state at once, "0" for unticked.
        assertEquals("0", context.getSharedPreferences("tkdsetting", 0).getString("vibration_onoff", ""));
    }

    @Test
    public void untickingPushAndClosingTurnsPushOffAtTheSite() throws Exception {
        SettingActivity settings = openSettingsOfRegisteredDevice("reg-settings");
        // Unticking, then closing. The site and the stored setting are read with no wait, so both
        // must be updated by the time the close click returns.
        box(settings, R.id.push_onoff).performClick();
        settings.findViewById(R.id.push_close_btn).performClick();
        assertEquals("0", ServerStandIn.device("reg-settings").get("push"));
        assertEquals("0", context.getSharedPreferences("tkdsetting", 0).getString("push_onoff", ""));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void closingWithoutAPushChangeSendsNothing() throws Exception {
        SettingActivity settings = openSettingsOfRegisteredDevice("reg-unchanged");
        // Sets the site's push to "0" directly, leaving the box untouched by the test.
        new ScriptInterface().HttpServiceInterface(settings, "0");
        settings.findViewById(R.id.push_close_btn).performClick();
        // Still "0": closing with the box unchanged did not resend its ticked state.
        assertEquals("0", ServerStandIn.device("reg-unchanged").get("push"));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backSendsTheChangeLikeClose() throws Exception {
        SettingActivity settings = openSettingsOfRegisteredDevice("reg-back");
        box(settings, R.id.push_onoff).performClick();
        // onKeyDown must report Back as handled.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("0", ServerStandIn.device("reg-back").get("push"));
        assertTrue(settings.isFinishing());
    }

    private Intent push(String message, String url) throws Exception {
        // setPackage limits the broadcast to this app's receivers.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        push.putExtra("message", message);
        if (url != null) {
            push.putExtra("url", url);
        }
        // The broadcast is delivered on the main looper, so idle() runs the receiver before the
        // services it started are run.
        context.sendBroadcast(push);
        idle();
        AppLauncher.runStartedServices();
        // null when no activity starts within 2 s, which is how a dropped push shows.
        return awaitStartedActivity(2000);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushOpensTheAlertWithItsNotificationAndBadge() throws Exception {
        Intent alert = push("오늘 특가 안내", SITE + "/event");
        assertEquals(AlimActivity.class.getName(), alert.getComponent().getClassName());
        AlimActivity alim = Robolectric.buildActivity(AlimActivity.class, alert).setup().get();
        assertEquals("오늘 특가 안내", ((TextView) alim.findViewById(R.id.msgView)).getText().toString());
        // Notification id 0 is the one the view and close buttons are expected to cancel.
        assertNotNull(shadowOf(notifications()).getNotification(0));
        // 1 because preferences start empty in each test, so this is the first counted push.
        assertEquals(1, context.getSharedPreferences("badgecheck", 0).getInt("badgenum", 0));
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(1, badge.getIntExtra("badge_count", 0));
    }

    @Test
    public void pushIsDroppedWhenPushesAreOffOrItHasNoUrl() throws Exception {
        // No url: nothing is started even with pushes on.
        assertNull(push("주소 없는 알림", null));
        context.getSharedPreferences("tkdsetting", 0).edit().putString("push_onoff", "0").commit();
        assertNull(push("꺼진 알림", SITE + "/event"));
    }

    @Test
    public void viewOpensThePageAndCancelsTheNotification() throws Exception {
        Intent alert = push("보기 알림", SITE + "/event");
        AlimActivity alim = Robolectric.buildActivity(AlimActivity.class, alert).setup().get();
        alim.findViewById(R.id.btn_view).performClick();
        Intent main = awaitStartedActivity(500);
        assertEquals(SITE + "/event", main.getStringExtra("url"));
        assertEquals("action", main.getStringExtra("alim"));
        assertNull(shadowOf(notifications()).getNotification(0));
        assertTrue(alim.isFinishing());

        MainActivity running = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // With a MainActivity held in VariableHandler.tmpActivity, view is expected to finish it
        // and to start a new one with alim "hide".
        VariableHandler.tmpActivity = running;
        alim = Robolectric.buildActivity(AlimActivity.class, push("두번째 알림", SITE + "/news")).setup().get();
        alim.findViewById(R.id.btn_view).performClick();
        assertEquals("hide", awaitStartedActivity(500).getStringExtra("alim"));
        assertTrue(running.isFinishing());
    }

    @Test
    public void closeClosesTheAlert() throws Exception {
        AlimActivity alim = Robolectric.buildActivity(AlimActivity.class, push("닫기 알림", SITE)).setup().get();
        alim.findViewById(R.id.btn_close).performClick();
        assertTrue(alim.isFinishing());
        // Close cancels the notification as view does.
        assertNull(shadowOf(notifications()).getNotification(0));
    }
}
