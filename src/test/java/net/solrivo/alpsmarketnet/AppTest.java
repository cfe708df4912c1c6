package net.solrivo.alpsmarketnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.plugin.lib.ScriptInterface;

import java.time.Clock;
import java.time.ZoneId;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import launcher.AppLauncher;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServerStandIn;

/** The phone the tests play (as the launcher gives it), with the app's process-wide state reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String SITE = "http://localhost:8080";
    protected static final String PHONE = "01012345678";
    protected Context context;

    @Before
    public void preparePhone() throws Exception {
        context = AppLauncher.preparePhone();
        ServerStandIn.takesRegistrations = true;
        ServerStandIn.clock = Clock.system(ZoneId.of("Asia/Seoul"));
        ServerStandIn.publish(context.getPackageName(), "1.1");
        ScriptInterface.regId = "";
        ScriptInterface.phoneNumber = "";
        ScriptInterface.macAddr = "";
        ScriptInterface.email = "";
        SplashScreen.dialog_count = 0;
        VariableHandler.tmpActivity = null;
        VariableHandler.tmpContext = null;
        VariableHandler.tmpWebView = null;
    }

    /** Launches the app as a phone with a push id does and returns the MainActivity it opens. */
    protected MainActivity openMain() throws InterruptedException {
        context.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "reg-phone").commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Intent main = awaitStartedActivity(3000);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most millis; returns whether it holds. */
    protected static boolean await(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
            idle();
        }
        return true;
    }

    /** Waits for the latest alert dialog to be one the test looks for; null after the wait. */
    protected static AlertDialog awaitAlert(long millis, Predicate<AlertDialog> wanted) throws InterruptedException {
        return await(millis, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && wanted.test(ShadowAlertDialog.getLatestAlertDialog())) ? ShadowAlertDialog.getLatestAlertDialog() : null;
    }

    /** The title an alert dialog shows. */
    protected static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Waits for the next activity the app starts, idling the main looper; null after the wait. */
    protected static Intent awaitStartedActivity(long millis) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(millis, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }
}
