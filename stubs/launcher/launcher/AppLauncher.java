// The device's launcher and the phone around the app: the host's part of the start. Started by
// `mvn -B -q test -Dtest=AppLauncher`, it starts the server stand-in, gives the device what a
// phone has, launches the activity the manifest names as launcher and follows the app (the main
// looper, the services and activities it starts) until it settles. Each screen is printed (its
// activity, extras, texts, dialog and WebView URL) and saved as target/screens/NN-Name.png.
// -Dtaps="step|step|..." then plays the user and the rest of the phone: a step with ':' is a link
// tapped on the page, unless it names one of the phone's own steps (push:, js:, hold:, gps:,
// scan:, nfc:, pick:, tick:, key:back, menu:, see play); "launch" taps the app's icon again; any
// other step clicks the last view that shows that text (or names it in its content description),
// a list's row by the list's item click. Each page the app loads loads (PhoneWebView).
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneWebView.class)
public class AppLauncher {
    public static final String PHONE_NUMBER = "+821012345678";
    public static final String GOOGLE_ACCOUNT = "shopper@gmail.com";
    /** How long the app may stay quiet (no new screen or service) before it counts as settled. */
    static final long SETTLED_MILLIS = 7000;

    private final List<Activity> screens = new ArrayList<>();
    /** Each intent the app started, with the screen that showed when it did: who a result goes back to. */
    private final Map<Intent, Activity> senders = new HashMap<>();
    /** The app's last ACTION_PICK, which the gallery answers. */
    private Intent pick;
    private Dialog shownDialog;
    private int shots;
    private int toastsShown;

    @Test
    public void launch() throws Exception {
        preparePhone();
        takePicturesAndVideos();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tapIcon();
        follow();
        String taps = System.getProperty("taps", "");
        for (String step : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
            System.out.println("\n>>> " + step);
            String refused = play(step);
            if (refused != null) {
                System.out.println("  can't play " + step + " here: " + refused);
            }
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

    /** Puts a few pictures (solid colours) and two short videos into DCIM and the media store, as a phone's camera does. */
    private static void takePicturesAndVideos() throws Exception {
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
        List<File> videos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/video" + i + ".mp4");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // an MP4's file type box, then a few kilobytes standing for the recording
                out.write(new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
                out.write(new byte[4096 * (i + 1)]);
            }
            videos.add(file);
        }
        PhoneMediaStore.list(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos);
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

    /** Taps the app's icon: the activity the manifest names as launcher starts. */
    private static void tapIcon() {
        Context context = RuntimeEnvironment.getApplication();
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Follows the app until nothing new happens for SETTLED_MILLIS, then prints where it is. */
    private void follow() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < SETTLED_MILLIS) {
            // the phone's clock goes on as the launcher waits, so delayed work comes due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (runStartedServices() > 0) {
                quietSince = System.currentTimeMillis();
            }
            for (Intent next; (next = app.getNextStartedActivity()) != null; quietSince = System.currentTimeMillis()) {
                senders.put(next, current());
                pick = Intent.ACTION_PICK.equals(next.getAction()) ? next : pick;
                ComponentName target = next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
                Class<?> type = target == null ? null : classOf(target.getClassName());
                if (type == null || !Activity.class.isAssignableFrom(type)) {
                    System.out.println("\n--- leaves the app: " + next + (next.getData() == null ? "" : " " + next.getData()));
                    continue;
                }
                report(screens.isEmpty() ? null : screens.get(screens.size() - 1));
                @SuppressWarnings("unchecked")
                Activity activity = Robolectric.buildActivity((Class<? extends Activity>) type, next.setComponent(target)).setup().get();
                screens.add(activity);
            }
            Thread.sleep(100);
        }
        report(current());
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

    /** Prints the screen (the one that showed until a new one starts, else the one that shows) and saves it. */
    private void report(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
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
        printTexts(layOut(root));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
        Dialog dialog = showingDialog();
        if (dialog != null && dialog != shownDialog) {
            shownDialog = dialog;
            System.out.println("  dialog " + dialog.getClass().getSimpleName() + ":");
            printTexts(layOut(dialog.getWindow().getDecorView()));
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

    /** Lays the window out on the phone's 480x800 screen, so that lists have their rows. */
    private static View layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** Draws the window, as report laid it out, into target/screens. */
    private void save(String name, View root) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen: " + file);
    }

    /**
     * One step of the user or the phone on the screen that shows; returns why it can't be played
     * there, or null. push:TEXT#URL a push message; js:NAME(ARG,...) the page's script calls the
     * jsInterface; hold:URL a long press on the page's image; gps:LAT,LNG a location fix; scan:TEXT
     * the camera reads a QR code; nfc: a stamp card's touch; pick:N the gallery answers with the
     * N-th video; tick:N ticks the N-th check box; key:back; menu:TITLE; launch; a link; a text.
     */
    private String play(String step) throws Exception {
        Activity activity = current();
        String arg = step.substring(step.indexOf(':') + 1);
        WebView web = (WebView) find(activity.getWindow().getDecorView(), v -> v instanceof WebView);
        if (step.startsWith("push:")) {
            String[] message = arg.split("#", 2);
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
            push.setPackage(activity.getPackageName());
            push.putExtra("message", message[0]);
            push.putExtra("url", message.length > 1 ? message[1] : "");
            activity.sendBroadcast(push);
        } else if (step.equals("launch")) {
            tapIcon();
        } else if (step.equals("nfc:")) {
            activity.getApplicationContext().startActivity(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                    .setPackage(activity.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (step.startsWith("gps:")) {
            String[] latLng = arg.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLng[0]));
            fix.setLongitude(Double.parseDouble(latLng[1]));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                shadowOf(manager).simulateLocation(provider, new Location(fix));
            }
        } else if (step.startsWith("scan:")) {
            if (!"com.google.zxing.client.android.SCAN".equals(activity.getIntent().getAction())) {
                return "no scanner shows";
            }
            Intent read = new Intent().putExtra("SCAN_RESULT", arg);
            activity.setResult(Activity.RESULT_OK, read);
            activity.finish();
            shadowOf(senders.get(activity.getIntent())).receiveResult(activity.getIntent(), Activity.RESULT_OK, read);
        } else if (step.startsWith("pick:")) {
            if (pick == null) {
                return "nothing asks to pick";
            }
            Intent picked = new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(arg)));
            shadowOf(senders.get(pick)).receiveResult(pick, Activity.RESULT_OK, picked);
            pick = null;
        } else if (step.startsWith("tick:")) {
            List<View> boxes = findAll(activity.getWindow().getDecorView(), v -> v instanceof CheckBox);
            if (boxes.size() < Integer.parseInt(arg)) {
                return boxes.size() + " check boxes show";
            }
            boxes.get(Integer.parseInt(arg) - 1).performClick();
        } else if (step.equals("key:back")) {
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            focused(activity).dispatchKeyEvent(down);
            focused(activity).dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        } else if (step.startsWith("menu:")) {
            Menu menu = new RoboMenu(activity);
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            for (int i = 0; i < menu.size(); i++) {
                if (arg.contentEquals(menu.getItem(i).getTitle())) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                    return null;
                }
            }
            return "the menu has no " + arg;
        } else if (web == null && step.contains(":")) {
            return "no page shows";
        } else if (step.startsWith("js:")) {
            String name = arg.substring(0, arg.indexOf('('));
            String inside = arg.substring(arg.indexOf('(') + 1, arg.lastIndexOf(')'));
            Object[] args = inside.isEmpty() ? new Object[0] : inside.split(",", -1);
            Object bridge = shadowOf(web).getJavascriptInterface("jsInterface");
            for (Method method : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                        && Arrays.stream(method.getParameterTypes()).allMatch(String.class::equals)
                        && method.getParameterCount() == args.length) {
                    System.out.println("  returns " + method.invoke(bridge, args));
                    return null;
                }
            }
            return "jsInterface has no " + name + " with " + args.length + " strings";
        } else if (step.startsWith("hold:")) {
            shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, arg));
            web.showContextMenu();
        } else if (step.contains(":")) {
            if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, step)) {
                web.loadUrl(step);
            }
        } else {
            Dialog dialog = showingDialog();
            List<View> found = dialog != null ? findText(dialog.getWindow().getDecorView(), step) : new ArrayList<>();
            if (found.isEmpty()) {
                found = findText(activity.getWindow().getDecorView(), step);
            }
            if (found.isEmpty()) {
                return "nothing shows " + step;
            }
            View tapped = found.get(found.size() - 1);
            if (tapped.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) tapped.getParent();
                int position = list.getPositionForView(tapped);
                list.performItemClick(tapped, position, list.getItemIdAtPosition(position));
            } else {
                tapped.performClick();
            }
        }
        return null;
    }

    /** The latest dialog if it shows, else null. */
    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The window that takes the keys: a dialog that shows, else the screen. */
    private static Window.Callback focused(Activity activity) {
        return showingDialog() != null ? showingDialog() : activity;
    }

    private static View find(View root, Predicate<View> wanted) {
        List<View> found = findAll(root, wanted);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The views under root that show and are wanted, in the order the window draws them. */
    private static List<View> findAll(View view, Predicate<View> wanted) {
        List<View> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (wanted.test(view)) {
                found.add(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), wanted));
            }
        }
        return found;
    }

    /** What a finger on each view showing text takes: the view or its clickable parent, or a list's row. */
    private static List<View> findText(View root, String text) {
        List<View> found = new ArrayList<>();
        for (View view : findAll(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())
                || text.contentEquals(String.valueOf(v.getContentDescription())))) {
            View tapped = view;
            while (!tapped.isClickable() && tapped.getParent() instanceof View && !(tapped.getParent() instanceof AdapterView)) {
                tapped = (View) tapped.getParent();
            }
            found.add(tapped.isClickable() || tapped.getParent() instanceof AdapterView ? tapped : view);
        }
        return found;
    }
}
