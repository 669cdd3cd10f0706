/*
 * Checks the main screen's bottom tab bar and the home tab. showsTab waits for the fragment in the
 * content frame, then checks that only the chosen tab has the highlight colour on both its label
 * and its icon; TABS and FRAGMENTS are parallel arrays indexed alike. The home-tab test reads the
 * venue grid, notification bar and app-link button, adds venues to the backend and refreshes with
 * pull, which calls the layout's private listener through reflection. It then checks recycled
 * rows' colours while scrolling, a refresh in which one venue lacks a field, and a copy of the
 * link whose answer comes after another tab is chosen.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.frag.CarFragment;
import com.sollenix.qjhulian.ui.frag.MineFragment;
import com.sollenix.qjhulian.ui.frag.RankFragment;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;
import com.sollenix.qjhulian.ui.myset.MySiteFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The main screen's tab bar and the home tab (issue 5, jobs 1 and 2). */
public class HomeTest extends AppTest {

    static Fragment shown(MyMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /**
     * A finished pull: the spinner shows and the layout's listener runs. (The widget calls it from
     * View.onAnimationEnd, which Robolectric's animation runner never calls.)
     */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // mListener is private, so it is read through reflection; a rename in the library would
        // make this throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * TABS[i] is the tab view that should show FRAGMENTS[i].
     */
    static final int[] TABS = {R.id.navigation_my_site, R.id.navigation_my_share, R.id.navigation_my_car, R.id.navigation_my_set};
    static final Class<?>[] FRAGMENTS = {MySiteFragment.class, RankFragment.class, CarFragment.class, MineFragment.class};

    /** Waits for tab i's fragment, then checks that tab i alone is highlighted. */
    static void showsTab(MyMainActivity main, int i) {
        waitFor(FRAGMENTS[i].getSimpleName(), () -> FRAGMENTS[i].isInstance(shown(main)));
        // The highlight colour; a highlighted tab uses it for both its text and its icon filter.
        int on = ContextCompat.getColor(main, R.color.all_menu_type);
        for (int j = 0; j < 4; j++) {
            TextView label = (TextView) ((LinearLayout) main.findViewById(TABS[j])).getChildAt(1);
            ImageView icon = (ImageView) ((LinearLayout) main.findViewById(TABS[j])).getChildAt(0);
            // Child 0 of each tab is its icon and child 1 its label; the tab counts as highlighted
            // only when both use the colour, the icon through SRC_ATOP, and that must hold for tab
            // i and for no other.
            assertEquals("tab " + j + " with tab " + i + " shown", i == j, label.getCurrentTextColor() == on && icon.getColorFilter() != null
                    && icon.getColorFilter().equals(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_ATOP)));
        }
    }

    @Test
    public void eachTabShowsItsFragmentAndIsHighlighted() throws Exception {
        loggedIn("13800000001");
        ActivityController<MyMainActivity> screen = Robolectric.buildActivity(MyMainActivity.class, started(launch().get(), MyMainActivity.class)).setup();
        // -1 means no tap: Math.max turns it into 0, checking that the first tab shows by default.
        int[] taps = {-1, 1, 2, 3, 0}; // first the default tab, then a tap on each
        for (int tap : taps) {
            if (tap >= 0) click(screen.get(), TABS[tap]);
            showsTab(screen.get(), Math.max(tap, 0));
        }
        // turned: the screen is made again and shows the car tab it had
        click(screen.get(), TABS[2]);
        showsTab(screen.get(), 2);
        // After recreate the car tab, index 2, must still be the one shown.
        showsTab(screen.recreate().get(), 2);
    }

    @Test
    public void homeTabShowsVenuesNotificationsAndCopiesTheAppLink() throws Exception {
        MyMainActivity main = mainScreen("13800000001");
        waitFor("the home tab", () -> shown(main) instanceof MySiteFragment);
        View home = shown(main).getView();
        waitFor("the venue grid", () -> rows(home, R.id.recycler_view).getAdapter().getItemCount() == 2);
        RecyclerView grid = rows(home, R.id.recycler_view);
        assertEquals("城市赛车场", rowText(grid, 0, R.id.venue_name));
        assertEquals("营业中", rowText(grid, 0, R.id.status));
        assertEquals("湖畔漂移场", rowText(grid, 1, R.id.venue_name));
        // a closed venue's grey status reads on its dark background
        TextView closed = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.status);
        // The background is a bitmap, and its top-left pixel is taken as its colour.
        int back = ((BitmapDrawable) closed.getBackground()).getBitmap().getPixel(0, 0);
        // The contrast ratio (L1 + 0.05) / (L2 + 0.05) of text over background must be above 3.
        assertTrue(Color.luminance(closed.getCurrentTextColor()) + 0.05f > 3 * (Color.luminance(back) + 0.05f));
        // Open and closed status labels must be of equal height.
        assertEquals(grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status).getHeight(), closed.getHeight());
        assertEquals("3", rowText(grid, 0, R.id.online_vehicles));

        waitFor("the notification bar", () -> home.findViewById(R.id.notificationContainer).getVisibility() == View.VISIBLE);
        assertEquals("周末赛车活动开始报名啦", text(home, R.id.notificationTextView));
        assertEquals(View.VISIBLE, home.findViewById(R.id.notificationImage).getVisibility());
        // The bar moves on after idling six seconds; the second message shows no image.
        idleFor(6000);
        waitFor("the second message", () -> "新场地湖畔漂移场开放".equals(text(home, R.id.notificationTextView)));
        assertEquals(View.GONE, home.findViewById(R.id.notificationImage).getVisibility());

        // Venue 3 copies the closed venue at index 1 and venues 4 to 14 copy the open one at index
        // 0: 2 + 1 + 11 = 14 rows after the refresh.
        JsonObject opened = backend.list("venues").get(1).getAsJsonObject().deepCopy();
        opened.addProperty("id", 3);
        opened.addProperty("venue_name", "新开的场地");
        backend.list("venues").add(opened);
        for (int id = 4; id <= 14; id++) {
            JsonObject open = backend.list("venues").get(0).getAsJsonObject().deepCopy();
            open.addProperty("id", id);
            open.addProperty("venue_name", "场地" + id);
            backend.list("venues").add(open);
        }
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout);
        pull(swipe);
        // The spinner must also have stopped, so the refresh has fully ended.
        waitFor("the refreshed grid", () -> rows(home, R.id.recycler_view).getAdapter().getItemCount() == 14 && !swipe.isRefreshing());
        RecyclerView all = rows(home, R.id.recycler_view);
        assertEquals("新开的场地", rowText(all, 2, R.id.venue_name));
        // on a short screen, scrolled down: rows that showed closed venues show open ones in the open look
        all.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        all.layout(0, 0, 1080, 400);
        for (int step = 0; step < 12; step++) {
            all.scrollBy(0, 120);
            for (int i = 0; i < all.getChildCount(); i++) {
                TextView status = all.getChildAt(i).findViewById(R.id.status);
                if (!"营业中".equals(status.getText().toString())) continue;
                // Any row showing the open status must use white text on the online colour,
                // whatever that row showed before.
                assertEquals(Color.WHITE, status.getCurrentTextColor());
                assertEquals(ContextCompat.getColor(main, R.color.colorOnline), ((ColorDrawable) status.getBackground()).getColor());
            }
        }
        // back at the top, the second venue renamed and the third lacking a field: the grid shows the two read before it
        all.scrollToPosition(0);
        backend.list("venues").get(1).getAsJsonObject().addProperty("venue_name", "湖畔漂移场·夜场");
        // With venue_tags removed from the third venue, the refresh shows only the two venues
        // before it, the second under its new name.
        backend.list("venues").get(2).getAsJsonObject().remove("venue_tags");
        pull(swipe);
        waitFor("the grid after the refresh", () -> !swipe.isRefreshing());
        RecyclerView two = rows(home, R.id.recycler_view);
        assertEquals(2, two.getChildCount());
        assertEquals("湖畔漂移场·夜场", rowText(two, 1, R.id.venue_name));

        click(main, R.id.index_cp_link);
        // The link copied is the backend's apk_url, read back from the clipboard.
        waitFor("the link on the clipboard", () -> backend.db.get("apk_url").getAsString().equals(clip()));
        assertEquals(main.getString(R.string.copy_link_success), toast());
        // copied again, and the ranking tab chosen before the answer: nothing more is shown
        int asked = calls("api/check_version.php"), toasts = ShadowToast.shownToastCount();
        click(main, R.id.index_cp_link);
        click(main, R.id.navigation_my_share);
        main.getSupportFragmentManager().executePendingTransactions();
        // The wait ends only when the version check has been answered and at least half a second
        // has passed, giving a late toast time to appear.
        long until = System.currentTimeMillis() + 500;
        waitFor("the answer", () -> calls("api/check_version.php") > asked && System.currentTimeMillis() > until);
        // The toast count is unchanged, so an answer that arrives after the tab has changed shows
        // nothing.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
