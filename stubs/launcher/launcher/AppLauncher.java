// The device's launcher and the phone around the app: the host's part of the start. Started by
// `mvn -B -q test -Dtest=AppLauncher`, it starts the server stand-in, gives the device what a
// phone has, launches the activity the manifest names as launcher and follows the app (the main
// looper, the services and activities it starts) until it settles. Each screen is printed (its
// activity, extras, texts, dialog and WebView URL) and saved as target/screens/NN-Name.png.
// -Dtaps="step|step|..." then plays the user: a step with ':' is a link tapped on the page (or a
// push message, "push:text#url"), any other step clicks the last view that shows that text
// (or names it in its content description).
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    public static final String PHONE_NUMBER = "+821012345678";
    public static final String GOOGLE_ACCOUNT = "shopper@gmail.com";
    /** How long the app may stay quiet (no new screen or service) before it counts as settled. */
    static final long SETTLED_MILLIS = 7000;

    private final List<Activity> screens = new ArrayList<>();
    private Dialog shownDialog;
    private int shots;

    @Test
    public void launch() throws Exception {
        Context context = preparePhone();
        takePictures();
        startAndFollow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        String taps = System.getProperty("taps", "");
        for (String step : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
            System.out.println("\n>>> " + step);
            play(step);
            follow();
        }
    }

    /** Starts the server stand-in and gives the device a phone number, an account, folders, a media store and its task list. */
    public static Context preparePhone() throws Exception {
        ServerStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(PHONE_NUMBER);
        shadowOf(AccountManager.get(context)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, Environment.DIRECTORY_DOWNLOADS).mkdirs();
        new File(storage, Environment.DIRECTORY_DCIM).mkdirs();
        PhoneMediaStore.clear();
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context.getPackageName(), context.getPackageName() + ".MainActivity");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        return context;
    }

    /** Puts a few pictures (solid colours) into DCIM and the media store, as a phone's camera does. */
    private static void takePictures() throws Exception {
        List<File> pictures = new ArrayList<>();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN};
        for (int i = 0; i < colours.length; i++) {
            Bitmap picture = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colours[i]);
            File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/picture" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            pictures.add(file);
        }
        PhoneMediaStore.list(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures);
    }

    /** Runs each service the app has started, as the system would, and returns how many ran. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int ran = 0;
        for (Intent intent; (intent = app.getNextStartedService()) != null; ran++) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, ran + 1);
        }
        return ran;
    }

    private void startAndFollow(Intent launch) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        RuntimeEnvironment.getApplication().startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        follow();
    }

    /** Follows the app until nothing new happens for SETTLED_MILLIS, then prints where it is. */
    private void follow() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < SETTLED_MILLIS) {
            shadowOf(Looper.getMainLooper()).idle();
            if (runStartedServices() > 0) {
                quietSince = System.currentTimeMillis();
            }
            for (Intent next; (next = app.getNextStartedActivity()) != null; quietSince = System.currentTimeMillis()) {
                Class<?> type = next.getComponent() == null ? null : classOf(next.getComponent().getClassName());
                if (type == null || !Activity.class.isAssignableFrom(type)) {
                    System.out.println("\n--- leaves the app: " + next);
                    continue;
                }
                report();
                @SuppressWarnings("unchecked")
                Activity activity = Robolectric.buildActivity((Class<? extends Activity>) type, next).setup().get();
                screens.add(activity);
            }
            Thread.sleep(100);
        }
        report();
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).isFinishing()) {
                return screens.get(i);
            }
        }
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    private void report() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = current();
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("\n=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        if (activity.getIntent().getExtras() != null) {
            for (String key : activity.getIntent().getExtras().keySet()) {
                System.out.println("  extra " + key + " = " + activity.getIntent().getExtras().get(key));
            }
        }
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("  dialog " + dialog.getClass().getSimpleName() + ":");
            printTexts(dialog.getWindow().getDecorView());
            save(activity.getClass().getSimpleName() + "-dialog", dialog.getWindow().getDecorView());
        }
        save(activity.getClass().getSimpleName(), root);
    }

    private static void printTexts(View view) {
        if (view instanceof WebView) {
            System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl()
                    + (view.getVisibility() == View.VISIBLE ? "" : " (hidden while it loads)"));
        }
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void save(String name, View root) throws Exception {
        int width = 480, height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + file);
    }

    /** One user step: a tapped link, a push message, or a click on the view showing a text. */
    private void play(String step) {
        Activity activity = current();
        if (step.startsWith("push:")) {
            String[] message = step.substring("push:".length()).split("#", 2);
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
            push.setPackage(activity.getPackageName());
            push.putExtra("message", message[0]);
            push.putExtra("url", message.length > 1 ? message[1] : "");
            activity.sendBroadcast(push);
        } else if (step.contains(":")) {
            WebView web = findWebView(activity.getWindow().getDecorView());
            if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, step)) {
                web.loadUrl(step);
            }
        } else {
            List<View> found = new ArrayList<>();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                findText(dialog.getWindow().getDecorView(), step, found);
            }
            if (found.isEmpty()) {
                findText(activity.getWindow().getDecorView(), step, found);
            }
            if (found.isEmpty()) {
                System.out.println("  nothing shows " + step);
            } else {
                found.get(found.size() - 1).performClick();
            }
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = findWebView(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    private static void findText(View view, String text, List<View> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            found.add(clickable.isClickable() ? clickable : view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
