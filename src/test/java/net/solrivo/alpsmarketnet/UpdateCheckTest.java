/*
 * Checks the update prompt shown when the main screen opens. When ServerStandIn publishes a newer
 * version, a dialog titled with R.string.update appears, and its positive button opens this
 * package's store page. With no version published, no such dialog appears within two seconds.
 */
package net.solrivo.alpsmarketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.solvefen.check.UpdateCheck;

import org.junit.Test;

import standin.ServerStandIn;

public class UpdateCheckTest extends AppTest {

    /**
     * Waits up to two seconds for a dialog whose title is the update string; the second test
     * expects null when none shows.
     */
    private AlertDialog awaitUpdateOffer() throws InterruptedException {
        return awaitAlert(2000, dialog -> context.getString(R.string.update).equals(title(dialog)));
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

    @Test
    public void versionNameWithTwoDotsEndsTheCheckWithoutACrash() {
        // A version name with three parts. The test passes as long as run() returns without
        // throwing, since nothing is asserted.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.1.2";
        new UpdateCheck(context).run();
    }
}
