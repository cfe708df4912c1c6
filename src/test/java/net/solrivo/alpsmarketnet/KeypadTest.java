/*
 * Drives KeypadActivity's number pad against ServerStandIn under a fixed clock. check types a
 * number, presses OK, waits for a new dialog and returns its message. minuteLater moves the clock
 * so that a second check counts as leaving rather than as a repeat. checkOffline bypasses OK and
 * runs the activity's own request task against a site that can't be reached.
 */
package net.solrivo.alpsmarketnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServerStandIn;

public class KeypadTest extends AppTest {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
            R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
    private KeypadActivity keypad;
    private Instant now = Instant.parse("2026-12-16T00:30:00Z");

    @Before
    public void openKeypad() {
        // Runs after AppTest's preparePhone, so this fixed clock replaces the running one set
        // there.
        ServerStandIn.clock = Clock.fixed(now, SEOUL);
        keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
    }

    private String field() {
        return ((EditText) keypad.findViewById(R.id.num)).getText().toString();
    }

    private void press(int id) {
        keypad.findViewById(id).performClick();
    }

    private void type(String number) {
        for (char digit : number.toCharArray()) {
            // digit - '0' maps '0'..'9' to 0..9; any other character falls outside DIGITS and
            // throws.
            press(DIGITS[digit - '0']);
        }
    }

    /** Types the number, presses OK and returns the message of the dialog that answers it. */
    private String check(String number) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(number);
        press(R.id.btnok);
        // A new latest dialog, not just any dialog, marks the reply. The wait's result is not
        // checked, so a missing reply surfaces as the old dialog's message, or as a null in the
        // line that reads the message.
        await(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(keypad.getString(R.string.checknum_input_content), field());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void minuteLater() {
        // 61 seconds, one past a full minute. The tests expect a second check inside that minute
        // to get checkwait, and one after it to count as leaving.
        now = now.plusSeconds(61);
        ServerStandIn.clock = Clock.fixed(now, SEOUL);
    }

    @Test
    public void digitsDeleteAndCancelEditTheNumber() {
        assertEquals(keypad.getString(R.string.checknum_input_content), field());
        type("204");
        assertEquals("204", field());
        press(R.id.btndel);
        assertEquals("20", field());
        press(R.id.btncancel);
        assertEquals(keypad.getString(R.string.checknum_input_content), field());
    }

    @Test
    public void okWithoutANumberAsksForOneAndPostsNothing() throws Exception {
        press(R.id.btnok);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(keypad.getString(R.string.checknum_input_title), shadowOf(asked).getTitle());
        // Gives any background request time to finish; the prompt still being the latest dialog
        // shows no answer came.
        Thread.sleep(300);
        idle();
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rosterNumberArrivesThenLeavesThenIsAlreadyDone() throws Exception {
        assertEquals("김민준" + keypad.getString(R.string.student_attend), check("1001"));
        minuteLater();
        assertEquals("김민준" + keypad.getString(R.string.student_leave), check("1001"));
        minuteLater();
        assertEquals(keypad.getString(R.string.reok), check("1001"));
    }

    @Test
    public void repeatedOrUnknownNumbersAreRefused() throws Exception {
        assertEquals("이서연" + keypad.getString(R.string.student_attend), check("1002"));
        // Same number with no clock change: refused with checkwait, not counted as leaving.
        assertEquals(keypad.getString(R.string.checkwait), check("1002"));
        minuteLater();
        assertEquals("이서연" + keypad.getString(R.string.student_leave), check("1002"));
        assertEquals(keypad.getString(R.string.checkunkown), check("9999"));
    }

    /** Sends the number to a site that can't be reached and waits for the field to be reset. */
    private void checkOffline(String number) throws InterruptedException {
        type(number);
        // Runs the request directly against a site that can't be reached. Success is judged only
        // by the field returning to its prompt.
        keypad.new HttpServiceTask().execute("http://localhost:1/rfcheck_mobile_ok.php", number);
        assertTrue(await(3000, () -> keypad.getString(R.string.checknum_input_content).equals(field())));
    }

    @Test
    public void checkThatFailsShowsNoReplyNotEvenAnEarlierOne() throws Exception {
        checkOffline("1001");
        // Asserted before any reply has ever been shown, so null proves the failed check made no
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        check("9999");
        AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
        checkOffline("1003");
        // The earlier reply stays the latest dialog, so the failed check did not show it again.
        assertSame(answered, ShadowAlertDialog.getLatestAlertDialog());
    }
}
