/*
 * Tests how a stamp is added: a scanned QR code or an NFC tag reaches StampActivity, which loads
 * the site's stamp_add page and reopens MainActivity on the stamp list. scan() plays a
 * CaptureActivity result back to the barcode screen and builds the StampActivity it starts.
 * assertStampAddedAndListOpened() then checks what that activity does. A code other than the site
 * address instead opens CategoryActivity on the scanned URL.
 */
package net.solrivo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.webkit.WebView;

import com.google.zxing.client.android.CaptureActivity;

import launcher.AppLauncher;

import net.solrivo.alpsmarketnet.AppTest;
import net.solrivo.alpsmarketnet.MainActivity;
import net.solrivo.alpsmarketnet.R;
import net.solrivo.lib.qrcode.CategoryActivity;
import net.solrivo.lib.qrcode.barcode;
import net.solrivo.lib.stamp.StampActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StampTest extends AppTest {
    /**
     * The page MainActivity is reopened on after a stamp, with AppLauncher.PHONE_NUMBER as
     * phoneNum.
     */
    private static final String STAMP_LIST = SITE + "/stamp/stamp/stamp_list.php?phoneNum=" + AppLauncher.PHONE_NUMBER;

    /** Scans a text with the stand-in camera and returns the StampActivity that barcode opens. */
    private StampActivity scan(String text) throws InterruptedException {
        barcode scanner = Robolectric.buildActivity(barcode.class).setup().get();
        // barcode starts CaptureActivity for a result. Answering RESULT_OK with SCAN_RESULT makes
        // it finish and start StampActivity with check=qrcode.
        ShadowActivity.IntentForResult capture = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        assertTrue(scanner.isFinishing());
        Intent stamp = awaitStartedActivity(500);
        assertEquals("qrcode", stamp.getStringExtra("check"));
        // Clearing the started activities means later waits see only what StampActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(StampActivity.class, stamp).setup().get();
    }

    private void assertStampAddedAndListOpened(StampActivity stamp) throws InterruptedException {
        WebView web = (WebView) stamp.findViewById(R.id.stamp_webview);
        // The add request names company alpsmarket and the phone number, with isAdd=Y.
        assertEquals(SITE + "/stamp/stamp/stamp_add.php?company=alpsmarket&phoneNum=" + AppLauncher.PHONE_NUMBER + "&isAdd=Y",
                shadowOf(web).getLastLoadedUrl());
        Intent list = awaitStartedActivity(500);
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(STAMP_LIST, list.getStringExtra("url"));
        assertEquals("stamp_action", list.getStringExtra("alim"));
        assertEquals("yes", list.getStringExtra("info"));
        assertTrue(stamp.isFinishing());
    }

    @Test
    public void scanningTheMarketsCodeAddsAStampAndShowsTheList() throws Exception {
        MainActivity page = openMain();
        // With the page held in VariableHandler.tmpActivity, the stamp flow finishes it too, which
        // is checked after the stamp.
        net.solrivo.alpsmarketnet.VariableHandler.tmpActivity = page;
        assertStampAddedAndListOpened(scan(SITE));
        assertTrue(page.isFinishing());
    }

    @Test
    public void tappedStampCardAddsAStampLikeTheCode() throws Exception {
        // NDEF_DISCOVERED within this package resolves to StampActivity, and an activity built
        // from that intent behaves like a scanned site code.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setPackage(context.getPackageName());
        assertEquals(StampActivity.class.getName(),
                context.getPackageManager().resolveActivity(tag, 0).activityInfo.name);
        assertStampAddedAndListOpened(Robolectric.buildActivity(StampActivity.class, tag).setup().get());
    }

    @Test
    public void anotherScannedCodeOpensItsContentPageWhichSendsVideosToAPlayer() throws Exception {
        // Any other code loads nothing in StampActivity, which finishes and passes the URL to
        // CategoryActivity.
        StampActivity stamp = scan(SITE + "/qr/content7");
        assertNull(shadowOf((WebView) stamp.findViewById(R.id.stamp_webview)).getLastLoadedUrl());
        assertTrue(stamp.isFinishing());
        Intent opened = awaitStartedActivity(500);
        assertEquals(CategoryActivity.class.getName(), opened.getComponent().getClassName());
        CategoryActivity content = Robolectric.buildActivity(CategoryActivity.class, opened).setup().get();
        WebView web = (WebView) content.findViewById(R.id.main_webview);
        assertEquals(SITE + "/qr/content7", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE + "/files/intro.mp4"));
        assertEquals("video/*", awaitStartedActivity(300).getType());
        assertEquals(SITE + "/qr/content7", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE + "/qr/content8");
        assertEquals(SITE + "/qr/content8", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void contentPageTurnedWhileLoadingLeavesNoLoadingDialogBehind() throws Exception {
        Intent open = new Intent(context, CategoryActivity.class).putExtra("content_url", SITE + "/qr/content7");
        ActivityController<CategoryActivity> content = Robolectric.buildActivity(CategoryActivity.class, open).setup();
        // Setup shows a loading dialog, and recreating the activity mid-load must dismiss it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        content.recreate();
        assertFalse(loading.isShowing());
    }
}
