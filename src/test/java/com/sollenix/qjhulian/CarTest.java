/*
 * Robolectric tests of the car tab and of CarListActivity, run against the test backend through
 * AppTest's helpers. carTab logs in, opens the tab and waits until the list answer has been
 * handled. rows flattens each laid-out row into a "name|serial|status|drive label|share label"
 * string for the tests to compare. Dialogs are found through ShadowAlertDialog and confirmed by
 * waiting for a new toast. Tests also edit backend records directly (a car's driver) and read back
 * fields the app's requests stored.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;
import com.sollenix.qjhulian.ui.mycar.CarListActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The car tab (CarFragment): the user's cars, adding a device, sharing and driving one's own car. */
public class CarTest extends AppTest {

    /** Logs in, starts the app from its launcher and opens the car tab; waits for the first list answer. */
    static MyMainActivity carTab(String phone) throws Exception {
        MyMainActivity main = mainScreen(phone);
        // The count is taken before the click, so the wait below only passes on a request that
        // opening the tab caused.
        int before = calls("user/car/get_car.php");
        click(main, R.id.navigation_my_car);
        waitFor("the car list", () -> calls("user/car/get_car.php") > before && list(main) != null);
        // A request reaching the backend is not enough, because its answer is handled later on the
        // main looper. Rows being present, or the no-data view being visible for a user without
        // cars, shows the answer was applied.
        waitFor("the list answer", () -> {
            RecyclerView rv = list(main);
            return rv.getAdapter().getItemCount() > 0 || main.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE;
        });
        return main;
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_view);
    }

    /** The texts of the list's rows: "name|serial|status|drive label|share label". */
    static List<String> rows(Activity a) {
        // AppTest.rows measures and lays out the recycler at 1080x4000 so that its children exist.
        // Only those laid-out children are read, not the adapter's full count.
        RecyclerView rv = rows(a.getWindow().getDecorView(), R.id.recycler_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            out.add(String.join("|", text(row, R.id.car_name), text(row, R.id.serial_number), text(row, R.id.car_status),
                    text(row, R.id.button_start), text(row, R.id.button_details)));
        }
        return out;
    }

    static View row(Activity a, int index) {
        // rows is called only for its layout side effect; without it getChildAt could return null.
        rows(a);
        return list(a).getChildAt(index);
    }

    /** The add-device dialog of the tab's "add" text, filled in. */
    static AlertDialog addDialog(Activity a, String serial, String name) {
        click(a, R.id.ing_name);
        // The latest dialog is taken without waiting, so this relies on the click showing the add
        // dialog synchronously.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextSerialNumber)).setText(serial);
        ((EditText) dialog.findViewById(R.id.editTextCarName)).setText(name);
        return dialog;
    }

    /** Fills the add-device dialog and confirms it; returns the toast that follows. */
    static String addDevice(Activity a, String serial, String name) {
        return confirm(addDialog(a, serial, name));
    }

    /** Fills and confirms the add-device dialog, leaves the screen at once, and lets the answer arrive. */
    static void addAndLeave(Activity a, String serial, Runnable leave) {
        // The positive button is clicked directly rather than through confirm, because after
        // leaving, no toast may ever appear to wait for.
        addDialog(a, serial, "后加的车").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leave.run();
        // The wait passes only once the car record exists and at least 500 ms have gone by. This
        // gives the late answer time to reach the screen that was left, and handling it must not
        // throw.
        long until = System.currentTimeMillis() + 500;
        waitFor("the registration answer", () -> backend.find("cars", "serial_number", serial) != null && System.currentTimeMillis() > until);
    }

    @Test
    public void carTabShowsNoDataUntilADeviceIsAddedBySerialAndName() throws Exception {
        backend.userByPhone("13800000009");
        MyMainActivity main = carTab("13800000009");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_data).getVisibility());
        // This serial is already bound to another account in the seed data, so it is refused with
        // a toast and the list stays empty.
        assertEquals("该设备已被绑定", addDevice(main, "RC5F6A7B8C9D", "别人的车"));
        assertEquals("设备添加成功", addDevice(main, "RC77NEW00001", "绿色赛车"));
        waitFor("the new car in the list", () -> rows(main).size() == 1);
        // A newly added car shows as offline, with the drive label and the plain share label,
        // meaning it is not shared.
        assertEquals("绿色赛车|序列号:RC77NEW00001|离线|开始驾驶|共享", rows(main).get(0));
        assertEquals(View.GONE, main.findViewById(R.id.tv_no_data).getVisibility());
        addAndLeave(main, "RC77NEW00002", () -> {
            click(main, R.id.navigation_my_site);
            // Applies the fragment switch at once, so the registration answer arrives after the
            // car fragment is gone.
            main.getSupportFragmentManager().executePendingTransactions();
        });
    }

    /** Taps the first row's share button and waits for the billing-rule dialog with its rules. */
    static AlertDialog shareDialog(Activity a) {
        // The previous dialog is remembered so the new one is recognised by identity, not by being
        // non-null.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(row(a, 0).findViewById(R.id.button_details).performClick());
        // The dialog can show before its rules arrive. A spinner adapter being set marks that the
        // billing rules have loaded.
        waitFor("the share dialog", () -> ShadowAlertDialog.getLatestDialog() != before
                && ((Spinner) ShadowAlertDialog.getLatestDialog().findViewById(R.id.spinnerShareOptions)).getAdapter() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String confirm(AlertDialog dialog) {
        // Counting toasts instead of comparing text lets the wait detect a toast whose text
        // repeats the previous one.
        int shown = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> ShadowToast.shownToastCount() > shown);
        return toast();
    }

    @Test
    public void shareAsksPasswordWhenTheRuleNeedsOneAndTurnsSharingOnAndOff() throws Exception {
        MyMainActivity main = carTab("13800000001");
        AlertDialog dialog = shareDialog(main);
        Spinner rules = dialog.findViewById(R.id.spinnerShareOptions);
        // The seed gives three billing rules. The password field starts hidden and only appears
        // for the third rule (index 2), so confirming it empty yields the password prompt.
        assertEquals(3, rules.getAdapter().getCount());
        assertEquals("开始共享", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        EditText password = dialog.findViewById(R.id.editTextSharePassword);
        assertEquals(View.GONE, password.getVisibility());
        rules.setSelection(2);
        waitFor("the password field", () -> password.getVisibility() == View.VISIBLE);
        assertEquals("请输入共享密码", confirm(dialog));

        dialog = shareDialog(main);
        rules = dialog.findViewById(R.id.spinnerShareOptions);
        rules.setSelection(2);
        ((EditText) dialog.findViewById(R.id.editTextSharePassword)).setText("8888");
        assertEquals("已开始共享", confirm(dialog));
        waitFor("the shared state in the list", () -> rows(main).get(0).endsWith("|正在共享"));
        JsonObject car = backend.find("cars", "serial_number", "RC8A1B2C3D4E");
        // Choosing spinner index 2 stores billing_rules 3, along with the typed password.
        assertEquals(3, car.get("billing_rules").getAsInt());
        assertEquals("8888", car.get("share_password").getAsString());

        dialog = shareDialog(main);
        // Once the car is shared, the same dialog's positive button switches to stopping the
        // share.
        assertEquals("停止共享", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("已停止共享", confirm(dialog));
        waitFor("the unshared state in the list", () -> rows(main).get(0).endsWith("|共享"));
    }

    @Test
    public void driveMyCarOpensTheVideoScreenAfterATakeoverWhenSomeoneElseDrives() throws Exception {
        MyMainActivity main = carTab("13800000001");
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(row(main, 0).findViewById(R.id.button_start).performClick());
        Intent video = started(main, WsCarVideo.class);
        assertEquals("RC8A1B2C3D4E", video.getStringExtra("serial_number"));
        assertEquals("my_car", video.getStringExtra("type"));
        // With no other driver set, the video screen starts with no dialog in between.
        assertTrue(ShadowAlertDialog.getLatestDialog() == before);

        JsonObject car = backend.find("cars", "serial_number", "RC8A1B2C3D4E");
        // The object find returned is edited in place, and the later wait reads taken_over from
        // the same object. The next drive tap therefore sees another driver.
        car.addProperty("driver", "赛道老李");
        assertTrue(row(main, 0).findViewById(R.id.button_start).performClick());
        waitFor("the takeover dialog", () -> ShadowAlertDialog.getLatestDialog() != before);
        AlertDialog takeover = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("赛道老李 正在驾驶您的车辆，是否接管？", shadowOf(takeover).getMessage().toString());
        // Nothing is started until the takeover is confirmed.
        assertNull(shadowOf(main).getNextStartedActivity());
        takeover.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        video = started(main, WsCarVideo.class);
        assertEquals("RC8A1B2C3D4E", video.getStringExtra("serial_number"));
        assertEquals("my_car", video.getStringExtra("type"));
        // The takeover flag reaches the backend record asynchronously, so it is awaited after the
        // video screen has started.
        waitFor("the takeover to be sent", () -> car.has("taken_over") && car.get("taken_over").getAsBoolean());
    }

    @Test
    public void carListActivityShowsMyCarsAndAddsADevice() throws Exception {
        loggedIn("13800000001");
        // The activity is built directly rather than from the launcher; the session stored by
        // loggedIn is what lets it load the list.
        ActivityController<CarListActivity> screen = Robolectric.buildActivity(CarListActivity.class).setup();
        CarListActivity list = screen.get();
        assertEquals(list.getString(R.string.xx_car), list.getSupportActionBar().getTitle().toString());
        // The seed user 13800000001 owns exactly one car, which is online.
        waitFor("the car list", () -> rows(list).size() == 1);
        assertEquals("红色越野车|序列号:RC8A1B2C3D4E|在线|开始驾驶|共享", rows(list).get(0));
        assertEquals("设备添加成功", addDevice(list, "RC77NEW00003", "白色跑车"));
        waitFor("the new car in the list", () -> rows(list).size() == 2);
        // The activity is destroyed right after confirming, so the registration answer arrives for
        // a destroyed screen.
        addAndLeave(list, "RC77NEW00004", () -> screen.pause().stop().destroy());
    }
}
