package net.solrivo.alpsmarketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServerStandIn;

public class UpdateCheckTest extends AppTest {

    private AlertDialog awaitUpdateOffer() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && context.getString(R.string.update).equals(String.valueOf(shadowOf(latest).getTitle()))) {
                return latest;
            }
        }
        return null;
    }

    @Test
    public void newerVersionOnTheStoreOffersTheUpdate() throws Exception {
        ServerStandIn.publish(context.getPackageName(), "1.2");
        openMain();
        AlertDialog offer = awaitUpdateOffer();
        assertEquals(context.getString(R.string.cancle_button), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=net.solrivo.alpsmarketnet", awaitStartedActivity(500).getDataString());
    }

    @Test
    public void sameVersionOnTheStoreOffersNothing() throws Exception {
        openMain();
        assertNull(awaitUpdateOffer());
    }
}
