/*
 * Exercises a shared car's paid session on the WsCarVideo driving screen: the black-screen dialog
 * that opens with it, starting and ending the session, reporting a fault, and the separate report
 * dialog. Each test seeds state through reserved() or skips it, then opens the screen with open(),
 * giving a phone number, a car serial and a mode. Results are checked both on screen and in the
 * backend: the order status, the reports list, the car's status and the count of reservation
 * calls. blackScreenDialog() has to run straight after open(), because it takes whichever dialog
 * was shown last.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A shared car's paid session on the driving screen, its black-screen dialog, and reporting a car. */
public class SessionTest extends DriveScreenTest {
    /**
     * Serial number of the shared car used by the first three tests.
     */
    static final String SHARED = "RC5F6A7B8C9D";

    /**
     * This takes the most recent dialog, so any dialog opened in between would be picked up
     * instead. It fails unless the countdown text starts at "15".
     */
    static AlertDialog blackScreenDialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("15", ((TextView) d.findViewById(R.id.dialog_countdown)).getText().toString());
        return d;
    }

    @Test
    public void sharedCarSessionCountsDownAndEndOrderShowsTheResultWithTheAppLink() throws Exception {
        reserved(10001, "202701050001", "等待驾驶");
        WsCarVideo a = open("13800000001", SHARED, "share_a");
        AlertDialog black = blackScreenDialog();
        black.findViewById(R.id.btn_continue_test).performClick();
        // The session timer should drop into the 00:09:5x range soon after continuing. Each poll
        // idles the looper 100 ms so the timer's ticks run.
        waitFor("the countdown from 10 minutes", () -> {
            idleFor(100);
            return text(a, R.id.btn_start_time).startsWith("00:09:5");
        });
        String left = text(a, R.id.btn_start_time);
        // Real time and looper time both advance about one second. The "HH:MM:SS" text compares as
        // a string, so for example "00:09:58" < "00:09:59" shows the countdown went down.
        Thread.sleep(1100);
        idleFor(1000);
        assertTrue(text(a, R.id.btn_start_time).compareTo(left) < 0);
        // Exactly one call to the reservation endpoint is expected for the whole start.
        assertEquals("one reservation started", 1, calls("DriveReservationManager.php"));
        // The later status checks read this same object, which relies on the backend updating it
        // in place.
        JsonObject order = backend.find("orders", "order_id", "202701050001");
        assertEquals("正在驾驶", order.get("status").getAsString());

        click(a, R.id.btn_close);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.btn_end_order).performClick();
        // The wait needs a dialog that differs from the choice dialog and is showing, because the
        // result opens only after the server answers.
        waitFor("the result", () -> ShadowDialog.getLatestDialog() != choice && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.drive_complete), shadowOf(result).getTitle().toString());
        assertTrue("the server's message", shadowOf(result).getMessage().length() > 0);
        assertEquals("已完成", order.get("status").getAsString());
        assertEquals("a", order.get("pay_type").getAsString());

        // The negative button of the result dialog copies the app link and leaves the screen.
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the app link copied", () -> backend.db.get("apk_url").getAsString().equals(clip()));
        assertEquals(a.getString(R.string.copy_link_success), toast());
        assertTrue(a.isFinishing());
        // Once the driving screen is gone, the car's status has to return to the expected value.
        waitFor("the car stopped", () -> car(SHARED).get("status").getAsString().equals("在线"));
    }

    @Test
    public void blackScreenReportFaultReportsAndLeaves() throws Exception {
        reserved(10001, "202701050001", "等待驾驶");
        WsCarVideo a = open("13800000001", SHARED, "share_a");
        // Reporting a fault replaces the continue button, so no session starts on this path.
        blackScreenDialog().findViewById(R.id.btn_report_fault).performClick();
        waitFor("the report", () -> !backend.list("reports").isEmpty());
        JsonObject report = backend.list("reports").get(0).getAsJsonObject();
        assertEquals(SHARED, report.get("device_id").getAsString());
        assertEquals("画面黑屏", report.get("reasons").getAsString());
        waitFor("leaving", a::isFinishing);
        assertEquals("故障已上报", toast());
        waitFor("the car stopped", () -> car(SHARED).get("status").getAsString().equals("在线"));
        // No reservation call is made on the report path.
        assertEquals(0, calls("DriveReservationManager.php"));
    }

    @Test
    public void continueWithoutAReservationShowsTheMessage() throws Exception {
        // Without a reserved() call there is no waiting reservation for this user.
        WsCarVideo a = open("13800000001", SHARED, "share_a");
        // The timer text is captured before continuing. The same text one second later shows the
        // countdown never started.
        String timer = text(a, R.id.btn_start_time);
        blackScreenDialog().findViewById(R.id.btn_continue_test).performClick();
        waitFor("the message", () -> "您在本场地没有等待驾驶的预约".equals(toast()));
        idleFor(1000);
        assertEquals(timer, text(a, R.id.btn_start_time));
    }

    @Test
    public void reportingACarNeedsAReasonThenSendsTheReport() throws Exception {
        WsCarVideo a = open("13800000001", "RC8A1B2C3D4E", "my_car");
        click(a, R.id.btn_jb);
        // A short idle lets the fragment transaction commit so the tag lookup finds the dialog.
        idleFor(10);
        DialogFragment report = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("report_dialog");
        // Submitting with no reason checked only shows a toast and keeps the dialog, which is why
        // the same view is used again below.
        report.requireView().findViewById(R.id.btn_submit).performClick();
        assertEquals(a.getString(R.string.select_reason), toast());
        ((CheckBox) report.requireView().findViewById(R.id.cb_sexual)).setChecked(true);
        ((CheckBox) report.requireView().findViewById(R.id.cb_violence)).setChecked(true);
        report.requireView().findViewById(R.id.btn_submit).performClick();
        waitFor("the report", () -> !backend.list("reports").isEmpty());
        JsonObject sent = backend.list("reports").get(0).getAsJsonObject();
        assertEquals("RC8A1B2C3D4E", sent.get("device_id").getAsString());
        // The two checked reasons are sent as one string joined by a comma and a space.
        assertEquals("色情低俗, 网络暴力", sent.get("reasons").getAsString());
        // The dialog is removed only after the report is accepted, and then the success toast
        // follows.
        waitFor("the dialog closed", () -> a.getSupportFragmentManager().findFragmentByTag("report_dialog") == null);
        assertEquals(a.getString(R.string.report_successful), toast());
    }
}
