/*
 * Checks the order screens against the test backend. It covers the reservations list with copy and
 * cancel, the driving-orders list with copy and the appeal screen's upload and input checks, and
 * My_Order's list with its finish button. Data is seeded through reserved and the backend's orders
 * list. Outcomes are read from rows, toasts, the clipboard and the backend's uploads and appeals
 * lists. The appeal test uses one image file for three picks, each made through pick, which
 * answers the document picker the screen starts.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.frag.BookingComplaintsActivity;
import com.sollenix.qjhulian.ui.frag.My_Order;
import com.sollenix.qjhulian.ui.frag.My_Orders;
import com.sollenix.qjhulian.ui.frag.ReservationActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Reservations and driving orders, reached from the Mine tab, and the other order list. */
public class OrdersTest extends MineTabTest {
    @Test
    public void reservationsListCopyAndCancelAWaitingOne() throws Exception {
        // Three reservations are seeded, one for another user, so only user 10001's two are
        // listed, the waiting one first.
        reserved(10001, "YY20261203001", "等待驾驶");
        reserved(10001, "YY20261130001", "已取消");
        reserved(10002, "YY20261203002", "等待驾驶");
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.Reservation);
        ReservationActivity screen = next(main, ReservationActivity.class);
        LinearLayout cards = screen.findViewById(R.id.container);
        waitFor("the reservations", () -> cards.getChildCount() == 2);
        View waiting = cards.getChildAt(0);
        assertEquals(screen.getString(R.string.order_number) + "YY20261203001", text(waiting, R.id.tv_reservation_id));
        assertEquals("等待驾驶", text(waiting, R.id.tv_reservation_status));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.btn_cancel_reservation).getVisibility());
        // The cancel button shows only on the waiting reservation, not on the cancelled one.
        assertEquals(View.GONE, cards.getChildAt(1).findViewById(R.id.btn_cancel_reservation).getVisibility());

        waiting.findViewById(R.id.btn_copy).performClick();
        assertTrue(clip().endsWith("YY20261203001"));
        assertEquals(screen.getString(R.string.order_copy_success), toast());

        // Cancelling needs the dialog's confirmation. The list then reloads with the same two
        // cards, the first now cancelled and without its button.
        waiting.findViewById(R.id.btn_cancel_reservation).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the cancel", () -> screen.getString(R.string.appointment_cancelled).equals(toast()));
        waitFor("the reloaded list", () -> cards.getChildCount() == 2 && "已取消".equals(text(cards.getChildAt(0), R.id.tv_reservation_status)));
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.btn_cancel_reservation).getVisibility());
    }

    @Test
    public void ordersListCopyAndAppealWithAnUploadedImage() throws Exception {
        MyMainActivity main = mineTab("13800000001");
        click(main, R.id.layout_share);
        My_Orders orders = next(main, My_Orders.class);
        LinearLayout rows = orders.findViewById(R.id.containers_new);
        waitFor("the orders", () -> rows.getChildCount() == 2);
        View done = rows.getChildAt(0);
        assertEquals(orders.getString(R.string.order_number) + "202612010001", text(done, R.id.tv_myOrders_id));
        assertEquals(orders.getString(R.string.car_stats) + "已完成", text(done, R.id.tv_myOrders_type));
        // Only the completed order offers an appeal.
        assertEquals(View.VISIBLE, done.findViewById(R.id.btn_complaint).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.btn_complaint).getVisibility());
        done.findViewById(R.id.tv_myOrders_copy).performClick();
        assertTrue(clip().endsWith("202612010001"));

        done.findViewById(R.id.btn_complaint).performClick();
        BookingComplaintsActivity appeal = next(orders, BookingComplaintsActivity.class);
        // Submit checks run in order: first an image, then a reason, then, for reason 7, the text
        // in et_other_reason, which that button reveals.
        click(appeal, R.id.btn_submit);
        assertEquals(appeal.getString(R.string.please_upload_image), toast());

        File image = File.createTempFile("appeal", ".png");
        image.deleteOnExit();
        byte[] bytes = "a picture of the stalled car".getBytes();
        Files.write(image.toPath(), bytes);
        pick(appeal, image);
        // A submit right after picking is still refused for lack of an image, so the image counts
        // only once its upload has succeeded. The upload is detected by the single log under the
        // success tag.
        click(appeal, R.id.btn_submit); // before the upload has finished
        assertEquals(appeal.getString(R.string.please_upload_image), toast());
        waitFor("the upload", () -> ShadowLog.getLogsForTag("上传成功！URL：").size() == 1);
        JsonObject upload = backend.list("uploads").get(0).getAsJsonObject();
        String key = upload.get("key").getAsString();
        // The stored key starts with appeal/ and the user's ID, and the upload data is the file's
        // bytes in standard Base64.
        assertTrue(key, key.startsWith("appeal/10001/img_"));
        assertEquals(Base64.getEncoder().encodeToString(bytes), upload.get("data").getAsString());

        click(appeal, R.id.btn_submit);
        assertEquals(appeal.getString(R.string.please_select_reason), toast());
        click(appeal, R.id.btn_reason7);
        assertEquals(View.VISIBLE, appeal.findViewById(R.id.et_other_reason).getVisibility());
        click(appeal, R.id.btn_submit);
        assertEquals(appeal.getString(R.string.please_enter_specific_reason), toast());
        type(appeal, R.id.et_other_reason, "车辆中途断电");
        click(appeal, R.id.btn_submit);
        waitFor("the appeal", appeal::isFinishing);
        assertEquals(appeal.getString(R.string.appeal_was_successfully), toast());
        assertEquals(1, backend.list("appeals").size());
        JsonObject sent = backend.list("appeals").get(0).getAsJsonObject();
        assertEquals("202612010001", sent.get("order_id").getAsString());
        // The appeal joins the reason-7 label and the typed text with a full-width colon, and
        // sends the upload key as image_url.
        assertEquals("其他：车辆中途断电", sent.get("reason").getAsString());
        assertEquals(key, sent.get("image_url").getAsString());

        // the list, not reloaded, still offers the appeal: an unreadable answer, then the refusal, keep the screen open
        done.findViewById(R.id.btn_complaint).performClick();
        // A second upload lets the image check pass, so only the backend's answers decide what
        // follows.
        BookingComplaintsActivity again = next(orders, BookingComplaintsActivity.class);
        pick(again, image);
        waitFor("the second upload", () -> ShadowLog.getLogsForTag("上传成功！URL：").size() == 2);
        click(again, R.id.btn_reason1);
        // A broken appeal endpoint gives an unreadable answer and the parse_err toast. Once that
        // is cleared, the backend refuses this order, the screen stays open and the appeals list
        // stays at one entry.
        backend.broken.add("/app/user/Order/submit_order_appeal.php");
        click(again, R.id.btn_submit);
        waitFor("the unreadable answer", () -> again.getString(R.string.parse_err).equals(toast()));
        backend.broken.clear();
        click(again, R.id.btn_submit);
        waitFor("the refusal", () -> "该订单不可申诉".equals(toast()));
        assertFalse(again.isFinishing());
        assertEquals(1, backend.list("appeals").size());
        // the login has expired: no upload credentials, so no image to send
        backend.tokens.clear();
        // With tokens cleared, the upload credentials are refused and the expiry toast shows. The
        // image uploaded earlier no longer counts, so submit asks for an image again.
        pick(again, image);
        waitFor("the credentials refused", () -> "登录已过期，请重新登录".equals(toast()));
        click(again, R.id.btn_submit);
        assertEquals(again.getString(R.string.please_upload_image), toast());
    }

    /** Taps the upload box and hands the document picker's answer, image, back. */
    private static void pick(BookingComplaintsActivity appeal, File image) {
        // The upload box must start ACTION_OPEN_DOCUMENT for a result; that same request then gets
        // RESULT_OK with the file's Uri, which starts the upload.
        click(appeal, R.id.upload_container);
        ShadowActivity.IntentForResult pick = shadowOf(appeal).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(appeal).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void myOrderListsOrdersAndFinishesTheDrivingOne() throws Exception {
        loggedIn("13800000001");
        // A deep copy of order 202612010001 with pay_type zfb is added, so the list must show
        // three orders, the duplicate order_id included.
        JsonObject later = backend.find("orders", "order_id", "202612010001").deepCopy();
        later.addProperty("pay_type", "zfb");
        backend.list("orders").add(later);
        My_Order screen = Robolectric.buildActivity(My_Order.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rvOrders);
        waitFor("the orders", () -> rows(list, R.id.rvOrders).getChildCount() == 3);
        // Row 1 is the driving order, and the finish button is hidden on row 0.
        View driving = list.getChildAt(1);
        assertEquals("202612020002", text(driving, R.id.tvOrderId));
        assertEquals("正在驾驶", text(driving, R.id.tvStatus));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btnCopyOrder_off).getVisibility());
        // Finishing the driving order makes the backend set its pay_type to b. The reloaded list
        // then shows it completed, with the button hidden.
        driving.findViewById(R.id.btnCopyOrder_off).performClick();
        waitFor("the answer", () -> "订单已完成".equals(toast()));
        assertEquals("b", backend.find("orders", "order_id", "202612020002").get("pay_type").getAsString());
        waitFor("the reloaded list", () -> "已完成".equals(text(list.getChildAt(1), R.id.tvStatus)));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.btnCopyOrder_off).getVisibility());
    }
}
