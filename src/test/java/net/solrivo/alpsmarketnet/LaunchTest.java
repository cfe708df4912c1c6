/*
 * Launches SplashScreen or PreMainActivity under different phone states. Each test checks which
 * activity starts next, with which extras, and what the site then holds. Push ids are stored in
 * the shared preferences "com.google.android.gcm" and agreement in "Information". slowSite delays
 * every background task. Waits use wall-clock time while the main looper is idled.
 */
package net.solrivo.alpsmarketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.plugin.lib.ScriptInterface;

import java.util.Map;

import launcher.AppLauncher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ServerStandIn;

public class LaunchTest extends AppTest {

    private Intent launchIntent() {
        // The package's launcher intent, the one a tap on the app icon would send.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private void storePushId(String regId) {
        // Same file and key that openMain uses for the stored push id.
        context.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", regId).commit();
    }

    /** The site answers the app's requests only after millis. */
    private void slowSite(long millis) {
        // Replaces the executor of every AsyncTask, not just site requests. Each task gets its own
        // thread, which sleeps millis and then runs it; a task interrupted while sleeping never
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(request -> new Thread(() -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                return;
            }
            request.run();
        }).start());
    }

    @Test
    public void firstLaunchWaitsForThePushIdThenOpensTheAccountPage() throws Exception {
        Robolectric.buildActivity(SplashScreen.class, launchIntent()).setup();
        idle();
        // Runs the services the launch started, which the test expects to fill regId, phone number
        // and e-mail within 300 ms.
        AppLauncher.runStartedServices();
        Thread.sleep(300);
        assertFalse(ScriptInterface.regId.isEmpty());
        assertEquals(PHONE, ScriptInterface.phoneNumber);
        assertEquals(AppLauncher.GOOGLE_ACCOUNT, ScriptInterface.email);

        // Allows up to 7 s for SplashScreen to start itself again once a push id exists. That
        // second pass is what opens MainActivity.
        Intent relaunch = awaitStartedActivity(7000);
        assertEquals(SplashScreen.class.getName(), relaunch.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreen.class, relaunch).setup();
        Intent main = awaitStartedActivity(3000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With no agreement stored, the first page is the account page with info "no".
        assertEquals(SITE + "/member/account.php", main.getStringExtra("url"));
        assertEquals("action", main.getStringExtra("alim"));
        assertEquals("no", main.getStringExtra("info"));
    }

    @Test
    public void agreedUserIsRegisteredWithTheSiteAndOpensTheMainPage() throws Exception {
        storePushId("reg-agreed");
        // "Y" under "information" marks the user as agreed.
        context.getSharedPreferences("Information", 0).edit().putString("information", "Y").commit();
        Robolectric.buildActivity(SplashScreen.class, launchIntent()).setup();
        Intent main = awaitStartedActivity(3000);
        assertEquals("", main.getStringExtra("url"));
        // Registration completes after MainActivity has been started, so it is polled for up to 2
        // s.
        assertTrue(await(2000, () -> ServerStandIn.device("reg-agreed") != null));
        Map<String, String> device = ServerStandIn.device("reg-agreed");
        assertEquals(AppLauncher.GOOGLE_ACCOUNT, device.get("email"));
        assertEquals(PHONE, device.get("phone"));
        // Compared with whatever macAddr the app found, so the test needs no particular address.
        assertEquals(ScriptInterface.macAddr, device.get("mac"));
        assertEquals(SITE, device.get("site"));
        assertEquals("1", device.get("push"));
    }

    @Test
    public void siteTakingNoRegistrationsOpensTheMainPageAtOnce() throws Exception {
        ServerStandIn.takesRegistrations = false;
        Robolectric.buildActivity(SplashScreen.class, launchIntent()).setup();
        // The 100 ms wait expects MainActivity at once, even though no push id is stored in this
        // test.
        Intent main = awaitStartedActivity(100);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("", main.getStringExtra("url"));
    }

    @Test
    public void siteTooSlowToAnswerOpensTheMainPageAfterThreeSeconds() throws Exception {
        // Delays every background task by 5 s; MainActivity must still start within the 100 ms
        // wait below, before any reply.
        slowSite(5000);
        Robolectric.buildActivity(SplashScreen.class, launchIntent()).setup();
        Intent main = awaitStartedActivity(100);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("", main.getStringExtra("url"));
    }

    @Test
    public void noNetworkShowsTheNetworkErrorDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both mobile and Wi-Fi report DISCONNECTED, so no network type is available.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        storePushId("reg-offline");
        Robolectric.buildActivity(SplashScreen.class, launchIntent()).setup();
        idle();
        assertEquals(context.getString(R.string.network_setting_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A full second with no activity started confirms the dialog holds the launch.
        assertNull(awaitStartedActivity(1000));
    }

    @Test
    public void airplaneModeShowsTheNetworkCheckDialog() throws Exception {
        // Only airplane mode is set and the network info is left as Robolectric gives it, yet the
        // network-check message is still expected.
        Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        storePushId("reg-airplane");
        Robolectric.buildActivity(SplashScreen.class, launchIntent()).setup();
        idle();
        assertEquals(context.getString(R.string.network_check),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(awaitStartedActivity(1000));
    }

    @Test
    public void noPushIdAfterTwoRelaunchesShowsTheCancelDialog() throws Exception {
        Intent pass = launchIntent();
        // Two passes, each ending in SplashScreen starting itself again within 7 s while no push
        // id appears.
        for (int relaunch = 0; relaunch < 2; relaunch++) {
            Robolectric.buildActivity(SplashScreen.class, pass).setup();
            pass = awaitStartedActivity(7000);
            assertEquals(SplashScreen.class.getName(), pass.getComponent().getClassName());
        }
        Robolectric.buildActivity(SplashScreen.class, pass).setup();
        // The third pass gets 700 ms before the cancel dialog is expected.
        Thread.sleep(700);
        idle();
        assertEquals(context.getString(R.string.cancleDialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void preMainActivityRoutesAgreedUsersToTheMainPageAndOthersToTheAccountPage() throws Exception {
        Robolectric.buildActivity(PreMainActivity.class).setup();
        Intent account = awaitStartedActivity(1000);
        assertEquals(SITE + "/member/account.php", account.getStringExtra("url"));
        assertEquals("no", account.getStringExtra("info"));

        context.getSharedPreferences("Information", 0).edit().putString("information", "Y").commit();
        ScriptInterface.regId = "reg-pre";
        // A 1 s delay makes the order visible: MainActivity is started before the registration
        // arrives.
        slowSite(1000);
        Robolectric.buildActivity(PreMainActivity.class).setup();
        assertNull(ServerStandIn.device("reg-pre")); // the screen goes on while the site registers it
        Intent main = awaitStartedActivity(1000);
        assertEquals("", main.getStringExtra("url"));
        // Registration lands within 3 s, after the 1 s delay.
        assertTrue(await(3000, () -> ServerStandIn.device("reg-pre") != null));
        assertNotNull(Robolectric.buildActivity(MainActivity.class, main).setup().get());
    }
}
