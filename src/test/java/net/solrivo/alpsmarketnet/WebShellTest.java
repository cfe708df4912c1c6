/*
 * Drives the main screen's WebView through its WebViewClient and asserts where each kind of link
 * ends up: inside the page, in another screen of the app, in a system intent or in a download.
 * Each test first calls open(), which sets the main, web and client fields that tap() and the
 * assertions rely on. The remaining tests cover the back key, the options menu, load errors and
 * the JavaScript interface the page sees as jsInterface.
 */
package net.solrivo.alpsmarketnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.plugin.lib.ScriptInterface;

import java.io.File;
import java.nio.file.Files;

import launcher.AppLauncher;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.ServerStandIn;

public class WebShellTest extends AppTest {
    private MainActivity main;
    private WebView web;
    private WebViewClient client;

    /**
     * A plain board page must return false, so ordinary site pages keep loading inside the
     * WebView.
     */
    private void open() throws Exception {
        main = openMain();
        web = (WebView) main.findViewById(R.id.main_webview);
        client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, SITE + "/board/list.php"));
    }

    /** Taps a link on the page; returns what the app starts for it. */
    private Intent tap(String url) throws Exception {
        // The URL is the assertion message, so a link the client does not take over is named in
        // the failure; the result is null when nothing starts within 500 ms.
        assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        return awaitStartedActivity(500);
    }

    /**
     * Reads the explicit component; an implicit intent has none, so getClassName would be called
     * on null.
     */
    private String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void specialLinksReachTheirScreensAndIntents() throws Exception {
        open();
        // This settings link returns false, so the WebView still loads it, yet SettingActivity is
        // started as well.
        assertFalse(client.shouldOverrideUrlLoading(web, SITE + "/mypage/setting_2.php"));
        assertEquals(SettingActivity.class.getName(), target(awaitStartedActivity(500)));
        assertEquals(KeypadActivity.class.getName(), target(tap(SITE + "/rfcheck")));
        assertEquals(Intent.ACTION_DIAL, tap("tel:0521234567").getAction());
        // An sms: link is rewritten to the smsto: scheme with the same number.
        assertEquals("smsto:01099998888", tap("sms:01099998888").getDataString());
        // A mailto: link arrives wrapped: the started intent carries the mail intent in
        // EXTRA_INTENT, whose recipient array holds the single address.
        Intent mail = tap("mailto:help@example.com").getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("geo:35.56,129.12", tap("geo:35.56,129.12").getDataString());
        assertEquals("net.solrivo.businfo.BusMainActivity", target(tap("bus_info:")));
        // shop_info:#101 and event_info:#101#7 are split on '#', giving first the post id and then
        // the event id, and infoFlag tells the two kinds apart.
        Intent shop = tap("shop_info:#101");
        assertEquals("101", shop.getStringExtra("postId"));
        assertEquals("shop", shop.getStringExtra("infoFlag"));
        Intent event = tap("event_info:#101#7");
        assertEquals("7", event.getStringExtra("eventId"));
        assertEquals("event", event.getStringExtra("infoFlag"));
        assertEquals("video/*", tap(SITE + "/files/clip.mp4").getType());
        assertEquals("net.solrivo.lib.upload.ImageListView", target(tap(SITE + "/board/photo_write_blank")));
        assertEquals("video/*", tap(SITE + "/board/videos_write_blank").getType());
        assertEquals("market://details?id=com.kakao.talk", tap("kakaolink://send?msg=hi").getDataString());
        // The stamp list is taken over but starts nothing; the page is reloaded with
        // AppLauncher.PHONE_NUMBER appended as phoneNum.
        assertEquals(null, tap(SITE + "/stamp/stamp/stamp_list.php"));
        assertEquals(SITE + "/stamp/stamp/stamp_list.php?phoneNum=" + AppLauncher.PHONE_NUMBER, shadowOf(web).getLastLoadedUrl());
        // The scratch page is handled the same way, but the number goes in user_tel and comes from
        // PHONE.
        assertEquals(null, tap(SITE + "/scratch/user/movieapp/pre_index.html"));
        assertEquals(SITE + "/scratch/user/movieapp/pre_index.html?user_tel=" + PHONE, shadowOf(web).getLastLoadedUrl());
        // Links to other hosts become an unchanged ACTION_VIEW intent, even when the query only
        // mentions localhost:8080.
        Intent outside = tap("http://example.org/news");
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://example.org/news", outside.getDataString());
        assertEquals("http://example.org/?from=localhost:8080", tap("http://example.org/?from=localhost:8080").getDataString());
        // The QR stamp link opens the barcode screen and finishes main, which is why it is checked
        // last.
        assertEquals("net.solrivo.lib.qrcode.barcode", target(tap(SITE + "/qrcode_stamp_excute_file.php")));
        assertTrue(main.isFinishing());
    }

    @Test
    public void attachmentDownloadsWithProgressAndOpens() throws Exception {
        // The first byte is '%' and the remaining 9999 are zero; the length of 10000 is later
        // expected as the progress dialog's maximum.
        byte[] pdf = new byte[10000];
        pdf[0] = '%';
        ServerStandIn.putFile("guide.pdf", pdf);
        open();
        Intent view = tap(SITE + "/files/guide.pdf");
        // The view intent may only start once the download completes, so a null from tap's 500 ms
        // wait falls back to a 3 s wait.
        if (view == null) {
            view = awaitStartedActivity(3000);
        }
        assertEquals("application/pdf", view.getType());
        // The file lands under Download with the same name, and the view intent's data path points
        // at it.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/guide.pdf");
        assertEquals(saved.getAbsolutePath(), view.getData().getPath());
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(pdf.length, progress.getMax());

        ServerStandIn.putFile("form.hwp", new byte[] {1, 2, 3});
        // An .hwp attachment is taken over but answered with the R.string.hwp_setting_question
        // dialog.
        assertTrue(client.shouldOverrideUrlLoading(web, SITE + "/files/form.hwp"));
        String question = main.getString(R.string.hwp_setting_question);
        assertEquals(question, title(awaitAlert(3000, dialog -> question.equals(title(dialog)))));

        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException; a second pdf then ends in the downloaded toast instead.
        shadowOf(main.getApplication()).checkActivities(true); // no app opens a pdf
        assertTrue(client.shouldOverrideUrlLoading(web, SITE + "/files/guide.pdf"));
        String saidSaved = main.getString(R.string.image_downloaded);
        assertTrue(await(3000, () -> saidSaved.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void longPressedImageIsSavedIntoDcim() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        ServerStandIn.putFile("sale.png", png);
        open();
        // The hit test makes the WebView report an image, so its context menu offers the download
        // item with id 1.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, SITE + "/files/sale.png"));
        com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(main);
        web.createContextMenu(menu);
        assertEquals(main.getString(R.string.file_download), menu.findItem(1).getTitle());
        menu.performIdentifierAction(1, 0);
        String saidSaved = main.getString(R.string.file_download_end);
        // The result of await is ignored, so on timeout the following assertEquals reports the
        // toast text actually shown.
        await(3000, () -> saidSaved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saidSaved, ShadowToast.getTextOfLatestToast());
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/sale.png");
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void backKeyMenuAndLoadErrors() throws Exception {
        open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two history entries let the WebView go back: the first back press calls goBack once and
        // shows no exit dialog.
        shadowOf(web).pushEntryToHistory(SITE);
        shadowOf(web).pushEntryToHistory(SITE + "/board/list.php");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // With the site root as the current entry, a full down-and-up press asks to exit instead
        // of going back, and the activity stays open.
        shadowOf(web).pushEntryToHistory(SITE + "/");
        main.dispatchKeyEvent(back);
        main.dispatchKeyEvent(KeyEvent.changeAction(back, KeyEvent.ACTION_UP));
        assertEquals(main.getString(R.string.exit_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(main.isFinishing());

        // Menu item 2 opens settings. Item 1 restarts the main screen with an empty url and
        // alim=main, and finishes this instance.
        shadowOf(main).clickMenuItem(2);
        assertEquals(SettingActivity.class.getName(), target(awaitStartedActivity(500)));
        shadowOf(main).clickMenuItem(1);
        Intent home = awaitStartedActivity(500);
        assertEquals("", home.getStringExtra("url"));
        assertEquals("main", home.getStringExtra("alim"));
        assertTrue(main.isFinishing());

        // A connect error shows the network settings dialog and replaces the page with the bundled
        // statusFail.html asset.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", SITE + "/board");
        assertEquals(main.getString(R.string.network_setting_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("file:///android_asset/www/statusFail.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void javascriptBridge() throws Exception {
        open();
        // Phone number and MAC address come from static getters, while the Google account comes
        // from the registered instance.
        ScriptInterface js = (ScriptInterface) shadowOf(web).getJavascriptInterface("jsInterface");
        assertEquals(PHONE, ScriptInterface.getPhoneNumber());
        assertEquals(AppLauncher.GOOGLE_ACCOUNT, js.getGmail());
        assertEquals(((android.net.wifi.WifiManager) main.getSystemService(android.content.Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress(),
                ScriptInterface.getMacAddr());

        // getResultData returns the post id and type passed to setUploadFile, encoded as JSON.
        js.setUploadFile(SITE + "/upload/upload.php", "form1", "42", "board");
        JSONObject result = new JSONObject(js.getResultData());
        assertEquals("42", result.getString("post_ID"));
        assertEquals("board", result.getString("post_type"));

        js.jsAlert("장바구니에 담았습니다.");
        assertEquals("장바구니에 담았습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The user id reaches the site in the background, so the test waits until ServerStandIn
        // holds a record for reg-phone.
        js.setUserId(SITE + "/gcm/user_ref.php", "member-7");
        await(3000, () -> ServerStandIn.device("reg-phone") != null);
        assertEquals("member-7", ServerStandIn.device("reg-phone").get("user_id"));

        // addAccount stores the email on the same record. It then restarts main on SITE with
        // alim=hide and info=yes and finishes this instance.
        js.addAccount("/gcm/register.php", "buyer@example.com");
        assertEquals("buyer@example.com", ServerStandIn.device("reg-phone").get("email"));
        Intent restart = awaitStartedActivity(500);
        assertEquals(SITE, restart.getStringExtra("url"));
        assertEquals("hide", restart.getStringExtra("alim"));
        assertEquals("yes", restart.getStringExtra("info"));
        assertTrue(main.isFinishing());
    }
}
