/*
 * Drives the venue screen under Robolectric against the test backend. Each test opens the main
 * screen for a phone number, then uses venue() to tap a home-tab venue card and build the screen
 * that tap starts, and checks what it shows and does. cars() polls the screen's fragment until its
 * shared-car list settles, because that list fills in asynchronously. Tests that depend on a
 * reservation seed it with reserved() before the screen opens. Backend records are changed in
 * place, and a pull-to-refresh or a pause and resume makes the screen load them again.
 */
package com.sollenix.qjhulian;

import static com.sollenix.qjhulian.HomeTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.UserLoginActivity;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;
import com.sollenix.qjhulian.ui.mycar.ImageSliderAdapter;
import com.sollenix.qjhulian.ui.mycar.LeaderboardActivity;
import com.sollenix.qjhulian.ui.mycar.ReservationSuccessActivity;
import com.sollenix.qjhulian.ui.mycar.ReusableFragmentActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A venue's screen: details, shared cars, booking a package (issue 5, jobs 3 to 5). */
public class VenueTest extends AppTest {

    /** From the main screen, taps the home tab's venue card at position; the venue screen it opens. */
    static ActivityController<ReusableFragmentActivity> venue(MyMainActivity main, int position) {
        // HomeTest.shown gives the home tab's fragment, and the venue grid lives in its view.
        View home = HomeTest.shown(main).getView();
        // findViewHolderForAdapterPosition returns null for a position that isn't bound yet, which
        // would make the next line fail with a NullPointerException. So the test waits until the
        // adapter holds more than position items; position 0, for example, needs at least one.
        waitFor("the venue grid", () -> rows(home, R.id.recycler_view).getAdapter().getItemCount() > position);
        rows(home, R.id.recycler_view).findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric only records the intent a click starts, so that intent, fetched through
        // started(), is replayed into a new controller, and setup() takes it through create, start
        // and resume.
        return Robolectric.buildActivity(ReusableFragmentActivity.class, started(main, ReusableFragmentActivity.class)).setup();
    }

    /** The venue's shared-car list, once it shows count cars whose drive buttons have that visibility. */
    static RecyclerView cars(ReusableFragmentActivity venue, int count, int buttons) {
        // The lambda given to waitFor can only capture effectively final locals, so this
        // one-element array carries the list it finds back out.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(count + " shared cars", () -> {
            // The fragment's view stays null until the fragment has created it, which is why the
            // next line checks for null before looking up the list.
            View shares = venue.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
            list[0] = shares == null ? null : rows(shares, R.id.recycler_view);
            // Three things must all hold: the adapter has exactly count items, the last row is
            // bound (so every row is laid out), and row 0's drive button has the visibility given
            // in buttons. Only row 0's button is checked. For example, cars(venue, 2, View.GONE)
            // waits for two bound rows whose first button is hidden.
            return list[0] != null && list[0].getAdapter().getItemCount() == count && list[0].findViewHolderForAdapterPosition(count - 1) != null
                    && list[0].findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_start).getVisibility() == buttons;
        });
        // Once waitFor returns, list[0] holds the list found by the poll that succeeded.
        return list[0];
    }

    @Test
    public void venueScreenShowsImagesDetailsQueueSharedCarsAndLiveIcon() throws Exception {
        // The reservation is seeded before the screen opens, so the screen's first load already
        // includes it.
        reserved(10003, "R10003", "等待驾驶");
        ReusableFragmentActivity venue = venue(mainScreen("13800000001"), 0).get();
        waitFor("the venue's details", () -> "城市赛车场".equals(text(venue, R.id.venue_name)));
        assertEquals("3", text(venue, R.id.online_vehicles));
        assertEquals("1", text(venue, R.id.driving_vehicles));
        assertEquals("1", text(venue, R.id.queue_length));
        assertEquals("09:00-22:00", text(venue, R.id.start_time));

        ViewPager2 pager = venue.findViewById(R.id.view_pager);
        // The carousel adapter is set only after the venue's images arrive, so its type and
        // three-item count are polled for.
        waitFor("the carousel", () -> pager.getAdapter() instanceof ImageSliderAdapter && pager.getAdapter().getItemCount() == 3);
        // Advancing the looper by 7000 ms lets the carousel's timer run, and the pager must then
        // sit on item 1 of the 3 images.
        idleFor(7000);
        assertEquals(1, pager.getCurrentItem());

        // no reservation whose turn it is: the shared cars show without drive buttons
        RecyclerView list = cars(venue, 2, View.GONE);
        assertEquals("蓝色漂移车", rowText(list, 0, R.id.car_name));
        assertEquals("漂移小王 正在驾驶", rowText(list, 1, R.id.ing_name));
        // The third car's backend record is edited in place. The screen sees the change only after
        // the pull-to-refresh below, and the list then grows from 2 rows to 3.
        JsonObject shared = backend.find("cars", "serial_number", "RC8A1B2C3D4E");
        shared.addProperty("sharing_status", "正在共享");
        shared.addProperty("ing_name", "车手阿明"); // neither 免费, 密码 nor 共享: the row shows a level badge
        // The swipe layout belongs to the fragment's view, not to the activity's own layout.
        SwipeRefreshLayout swipe = venue.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        RecyclerView all = cars(venue, 3, View.GONE);
        assertEquals("刷新成功", toast());
        // the rows of the two cars nobody drives keep no driving label from the rows bound before
        for (int i = 0; i < 2; i++) assertEquals(venue.getString(R.string.share_car), rowText(all, i, R.id.share_gx_text));
        // The newly shared car is expected in row 0. RankTest.shows decides whether its level
        // badge is showing.
        waitFor("the level badge", () -> RankTest.shows(rows(all, R.id.recycler_view).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.top1vipImage)));

        View live = venue.findViewById(R.id.live);
        assertEquals(View.VISIBLE, live.getVisibility());
        // The stream URL is read from venue 1's record, so the test follows whatever the backend
        // seeds.
        String stream = backend.find("venues", "id", 1).get("live_stream_url").getAsString();
        // A fake handler activity is registered in the shadow package manager for an ACTION_VIEW
        // intent on exactly this URL, so that intent resolves to something.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "com.example.player.Play";
        shadowOf(venue.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(stream)), player);
        live.performClick();
        // getNextStartedActivity pops the intent that the click on the live icon fired.
        Intent watch = shadowOf(venue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals(stream, watch.getDataString());
    }

    @Test
    public void packageIsBookedByBalanceShownAndCancelled() throws Exception {
        ActivityController<ReusableFragmentActivity> screen = venue(mainScreen("13800000001"), 0);
        ReusableFragmentActivity venue = screen.get();
        // The test waits until the drive button has a click listener, which it gets once the
        // reservation check is done; only then is the click below acted on.
        waitFor("the reservation check", () -> venue.findViewById(R.id.drive_now_button).hasOnClickListeners());
        click(venue, R.id.drive_now_button);
        // The drive button opens the package sheet, which is the newest dialog Robolectric has
        // recorded.
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The confirm button is enabled once the packages have loaded.
        waitFor("the packages", () -> sheet.findViewById(R.id.button_confirm).isEnabled());
        // User 13800000001 has 40 energy at this venue, while
        // bookingIsRefusedWithoutBalanceOrSession expects 0 for 13800000002.
        assertEquals("本场地可使用能量：40", ((TextView) sheet.findViewById(R.id.energy)).getText().toString());
        RecyclerView packages = rows(sheet.findViewById(R.id.recyclerView_pricing_options), R.id.recyclerView_pricing_options);
        assertEquals("体验10分钟", rowText(packages, 0, R.id.text_package_title));
        // The second package (position 1) is chosen before confirming.
        packages.findViewHolderForAdapterPosition(1).itemView.performClick();
        sheet.findViewById(R.id.button_confirm).performClick();

        // After booking, the drive button shows the reservation's state instead of its usual
        // label.
        waitFor("the reservation on the button", () -> "等待驾驶".equals(text(venue, R.id.drive_now_button)));
        waitFor("the booking toast", () -> "预约成功".equals(toast()));

        click(venue, R.id.drive_now_button);
        ReservationSuccessActivity details = next(venue, ReservationSuccessActivity.class);
        // This test seeds no reservation, so the first entry in the backend's reservations list is
        // the one just booked.
        assertEquals(backend.list("reservations").get(0).getAsJsonObject().get("order_number").getAsString(), text(details, R.id.order_number));
        assertEquals("城市赛车场", text(details, R.id.lane));
        assertEquals("0分钟", text(details, R.id.wait_time));
        click(details, R.id.cancel_reservation);
        // This confirms the cancel dialog that the cancel button opens.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancel", details::isFinishing);
        assertEquals("预约已取消", toast());

        // Pausing and resuming the venue screen makes it check the reservation again, so the
        // button goes back to its drive_now label.
        screen.pause().resume();
        waitFor("the drive button again", () -> venue.getString(R.string.drive_now).equals(text(venue, R.id.drive_now_button)));
    }

    @Test
    public void turnedScreenKeepsItsImagesAndButtons() throws Exception {
        ActivityController<ReusableFragmentActivity> screen = venue(mainScreen("13800000001"), 0);
        ReusableFragmentActivity venue = screen.get();
        waitFor("the reservation check", () -> venue.findViewById(R.id.drive_now_button).hasOnClickListeners());
        // The current configuration is copied and only its orientation is changed.
        Configuration turned = new Configuration(venue.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        // After the change, the carousel and the button's listener are awaited again before the
        // screen is used.
        waitFor("the carousel", () -> ((ViewPager2) venue.findViewById(R.id.view_pager)).getAdapter() instanceof ImageSliderAdapter);
        waitFor("the reservation check", () -> venue.findViewById(R.id.drive_now_button).hasOnClickListeners());
        click(venue, R.id.drive_now_button);
        // The package sheet must still load its packages after the turn.
        waitFor("the packages", () -> ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).isEnabled());
        click(venue, R.id.view_leaderboard);
        // The leaderboard button has to open LeaderboardActivity.
        started(venue, LeaderboardActivity.class);
        click(venue, R.id.back_button);
        // The back button finishes the venue screen.
        assertTrue(venue.isFinishing());
    }

    @Test
    public void bookingIsRefusedWithoutBalanceOrSession() throws Exception {
        // User 13800000002 has 0 energy, as the sheet's label checked below confirms.
        ReusableFragmentActivity venue = venue(mainScreen("13800000002"), 0).get();
        waitFor("the reservation check", () -> venue.findViewById(R.id.drive_now_button).hasOnClickListeners());
        click(venue, R.id.drive_now_button);
        Dialog sheet = ShadowDialog.getLatestDialog();
        waitFor("the packages", () -> sheet.findViewById(R.id.button_confirm).isEnabled());
        assertEquals("本场地可使用能量：0", ((TextView) sheet.findViewById(R.id.energy)).getText().toString());
        rows(sheet.findViewById(R.id.recyclerView_pricing_options), R.id.recyclerView_pricing_options).findViewHolderForAdapterPosition(1).itemView.performClick();
        sheet.findViewById(R.id.button_confirm).performClick();
        // Booking with no energy gets a refusal toast back, and no reservation text is expected on
        // the button.
        waitFor("the refusal", () -> "余额不足，请先充值".equals(toast()));

        // logged out (AppPrefs cleared, as the login dialog does): the login prompt instead of the sheet
        venue.getSharedPreferences("AppPrefs", 0).edit().clear().commit();
        click(venue, R.id.drive_now_button);
        // This confirms the login prompt, which opens UserLoginActivity instead of the package
        // sheet.
        press(DialogInterface.BUTTON_POSITIVE);
        started(venue, UserLoginActivity.class);
    }

    @Test
    public void sharedCarDriveButtonStartsVideoOrRefuses() throws Exception {
        // With reservation R10001 seeded, the shared cars' drive buttons are expected to be
        // visible, unlike the GONE case in the first test.
        reserved(10001, "R10001", "等待驾驶");
        ReusableFragmentActivity venue = venue(mainScreen("13800000001"), 0).get();
        // Row 0 is car RC5F6A7B8C9D. Its drive button opens the video screen with that serial and
        // type share_a, whereas VideoTest's owner path uses my_car.
        cars(venue, 2, View.VISIBLE).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_start).performClick();
        Intent video = started(venue, WsCarVideo.class);
        assertEquals("RC5F6A7B8C9D", video.getStringExtra("serial_number"));
        assertEquals("share_a", video.getStringExtra("type"));

        // Row 1 is the car someone else is driving, as the first test's row text shows, so its
        // button gets the occupied toast instead of a video screen.
        cars(venue, 2, View.VISIBLE).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.button_start).performClick();
        waitFor("the occupied message", () -> "车辆正在被他人驾驶".equals(toast()));

        backend.tokens.clear(); // the session has ended at the server
        // The same click as before now gets a login prompt, because the server no longer knows the
        // session token.
        cars(venue, 2, View.VISIBLE).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_start).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        started(venue, UserLoginActivity.class);
    }
}
