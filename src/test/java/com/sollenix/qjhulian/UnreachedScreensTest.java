/*
 * Starts screens and widgets directly and checks each shows its data or reacts to input the way a
 * screen would use it. The screens load from the backend, and waitForRows waits until the last
 * expected row is bound. The widget tests drive library and app views by hand: the spots dialog
 * under a paused choreographer, the arrow geometry through a small subclass, and touch handling
 * through synthetic events. Native graphics mode is needed for the path bounds and the layout
 * measurements.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.sollenix.qjhulian.ui.BannerActivity;
import com.sollenix.qjhulian.ui.MyScanActivity;
import com.sollenix.qjhulian.ui.RemoteDeviceListActivity;
import com.sollenix.qjhulian.ui.TouchView;
import com.sollenix.qjhulian.ui.VenueActivity;
import com.sollenix.qjhulian.ui.ctl.ChildClickRelativeLayout;
import com.xm.ui.widget.dialog.ProgressLayout;
import com.xm.ui.widget.dialog.SpotsDialog;
import com.xm.ui.widget.drawgeometry.model.AreaDirectionPath;
import com.xm.ui.widget.drawgeometry.model.DirectionPath;
import com.xm.ui.widget.drawgeometry.model.GeometryPoints;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Screens and widgets that nothing in the app opens (README, "Screens the app never opens"): each
 * is started directly and shows its data, or used as a screen would use it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnreachedScreensTest extends AppTest {

    /** Waits until the list has count rows bound on screen. */
    static RecyclerView waitForRows(RecyclerView list, int count) {
        // A non-null holder at position count - 1 means every row up to the last is bound and laid
        // out, not just counted.
        waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(count - 1) != null);
        return list;
    }

    @Test
    public void deviceListAndScannerCloseWithTheirButtons() {
        RemoteDeviceListActivity devices = Robolectric.buildActivity(RemoteDeviceListActivity.class).setup().get();
        // This screen runs without an action bar.
        assertNull(devices.getSupportActionBar());
        click(devices, R.id.my_scene_back);
        assertTrue(devices.isFinishing());

        MyScanActivity scanner = Robolectric.buildActivity(MyScanActivity.class).setup().get();
        assertFalse("no code scanned yet", scanner.isFinishing());
        click(scanner, R.id.x);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void bannerScreenShowsBannersAndZonesAndABannerOpensItsLink() {
        BannerActivity a = Robolectric.buildActivity(BannerActivity.class).setup().get();
        RecyclerView zones = waitForRows(a.findViewById(R.id.zonesRecyclerView), 2);
        assertEquals("华东赛区", rowText(zones, 0, R.id.zoneName));
        assertEquals("华南赛区", rowText(zones, 1, R.id.zoneName));
        // Each zone's details combine its partition count and its car count.
        assertEquals("分区数: 2 | 车辆数: 4", rowText(zones, 0, R.id.zoneDetails));
        assertEquals("分区数: 2 | 车辆数: 0", rowText(zones, 1, R.id.zoneDetails));
        ViewPager2 pager = a.findViewById(R.id.bannerViewPager);
        // ViewPager2's first child is the RecyclerView it pages with, so its rows are the banners.
        RecyclerView banners = waitForRows((RecyclerView) pager.getChildAt(0), 2);

        banners.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The shadow records the intent the banner tap started instead of opening a browser.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(backend.base() + "policy/user_agreement.html", open.getDataString());

        // Five seconds of looper time let the pager's automatic advance move on to the second
        // banner.
        idleFor(5000);
        waitFor("the next banner", () -> pager.getCurrentItem() == 1);

        // The list's key is removed from the backend data, so the next load sees no banners at
        // all.
        backend.db.remove("banners"); // an answer without banners: the zones show, the pager stays empty
        BannerActivity none = Robolectric.buildActivity(BannerActivity.class).setup().get();
        waitForRows(none.findViewById(R.id.zonesRecyclerView), 2);
        idleFor(5000);
        assertEquals(0, ((ViewPager2) none.findViewById(R.id.bannerViewPager)).getAdapter().getItemCount());
    }

    @Test
    public void venueScreenShowsTheVenuesOfZoneOne() {
        // The seeded reservation is what makes the first venue's queue read 1.
        reserved(10002, "R10002", "等待驾驶");
        VenueActivity a = Robolectric.buildActivity(VenueActivity.class).setup().get();
        RecyclerView venues = waitForRows(a.findViewById(R.id.venueRecyclerView), 2);
        assertEquals("城市赛车场", rowText(venues, 0, R.id.venueName));
        assertEquals("09:00-22:00", rowText(venues, 0, R.id.venueTime));
        assertEquals("排队1人", rowText(venues, 0, R.id.venueQueue));
        assertEquals("营业中", rowText(venues, 0, R.id.venueStatus));
        assertEquals("湖畔漂移场", rowText(venues, 1, R.id.venueName));
    }

    @Test
    public void spotsDialogShowsItsTitleAndMovesItsSpotsOneAfterAnother() {
        // The spots never stop: frames come only as the clock is advanced, 16 ms apart
        ShadowChoreographer.setPaused(true);
        // With frames 16 ms apart, each idleFor step moves the animation a known number of frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SpotsDialog dialog = new SpotsDialog(a);
        dialog.show("连接中");
        TextView title = dialog.findViewById(R.id.title);
        // After the first show the title is still the library's default text. The text passed in
        // appears only after the second show.
        assertEquals(a.getString(R.string.libfunsdk_dlg_title_text), title.getText().toString());
        ProgressLayout track = dialog.findViewById(R.id.progress);
        // The track holds one child view per spot.
        assertEquals(track.getSpotsCount(), track.getChildCount());
        View first = track.getChildAt(0), last = track.getChildAt(track.getChildCount() - 1);
        // Every spot starts at the same offset, so the last spot's value stands for all of them.
        float start = last.getTranslationX();
        idleFor(400);
        // At 400 ms the first spot has moved but the last has not, so the spots start one after
        // another.
        assertTrue(first.getTranslationX() > start);
        assertEquals(start, last.getTranslationX(), 0.01f);
        idleFor(600);
        // By 1000 ms the last spot has started to move too.
        assertTrue(last.getTranslationX() > start);

        dialog.show("连接中");
        assertEquals("连接中", title.getText().toString());
        dialog.dismiss();
    }

    /** Arrow geometry on the first edge of a 100x100 square fence, through the path's own code. */
    static class Fence extends AreaDirectionPath {
        /**
         * The first edge runs from (0,0) to (100,0), which is the edge the arrow is drawn on.
         */
        final GeometryPoints[] square = {new GeometryPoints(0, 0), new GeometryPoints(100, 0),
                new GeometryPoints(100, 100), new GeometryPoints(0, 100)};

        RectF arrow(int direction) {
            // createDirection returns true when it built an arrow for the four points.
            assertTrue(createDirection(4, square, direction));
            RectF bounds = new RectF();
            // The exact flag makes the bounds follow the path itself rather than its control
            // points.
            getDirectionPath().computeBounds(bounds, true);
            return bounds;
        }

        GeometryPoints tip() {
            // Protected field of the path class, read here to get the arrow's tip.
            return mDirectionPoints1[0];
        }

        Path none() {
            // NO_DIRECTION makes createDirection return false, and the path reads back as null.
            assertFalse(createDirection(4, square, NO_DIRECTION));
            return getDirectionPath();
        }
    }

    @Test
    public void directionPathPointsItsArrowIntoOrOutOfTheFence() {
        Fence fence = new Fence();
        RectF forward = fence.arrow(DirectionPath.DIRECTION_FORWARD);
        // The forward tip sits at the edge's midpoint x = 50 and 10 units into the square at y =
        // 10.
        assertEquals(50, fence.tip().x, 0.01);
        assertEquals(10, fence.tip().y, 0.01);
        // The arrow is 5 wide and 20 tall, centred on x = 50 and spanning y from -10 to 10.
        assertEquals(new RectF(47.5f, -10f, 52.5f, 10f).toShortString(), round(forward).toShortString());

        RectF backward = fence.arrow(DirectionPath.DIRECTION_BACKWARD);
        // The backward tip lies 10 units outside the square. The bounds stay the same because the
        // arrow spans both sides of the edge.
        assertEquals(-10, fence.tip().y, 0.01);
        assertEquals(round(forward).toShortString(), round(backward).toShortString());
        assertNull("no arrow once the direction is none", fence.none());
    }

    static RectF round(RectF r) {
        // Each side is rounded to one decimal so float noise such as 47.4999 compares as 47.5.
        return new RectF(Math.round(r.left * 10) / 10f, Math.round(r.top * 10) / 10f, Math.round(r.right * 10) / 10f, Math.round(r.bottom * 10) / 10f);
    }

    @Test
    public void touchViewClosesThePolygonNearItsFirstPoint() {
        TouchView view = new TouchView(context());
        List<Boolean> over = new ArrayList<>();
        view.setOnOverListener(over::add);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // Before SetMaker(false) a tap records nothing, and the list stays null.
        assertNull("drawing starts only after SetMaker(false)", view.getXYList());

        view.SetMaker(false);
        // The fourth tap at (130,140) lies 50 units from the first point at (100,100), which
        // closes the polygon. The fifth tap comes after the close.
        int[][] taps = {{100, 100}, {300, 100}, {300, 300}, {130, 140}, {200, 200}};
        for (int[] t : taps) touch(view, MotionEvent.ACTION_DOWN, t[0], t[1]);
        List<TouchView.RoundBall> points = view.getXYList();
        // Three taps plus the closing point make four points. The closing point takes the first
        // point's coordinates, not the tap's.
        assertEquals(4, points.size());
        assertEquals(100, points.get(3).getCurrentX());
        assertEquals(100, points.get(3).getCurrentY());
        // The listener is told once, with true, when the shape closes, and the later tap adds
        // nothing.
        assertEquals(List.of(true), over);
    }

    @Test
    public void childClickLayoutInterceptsTouchesWhenChildClicksAreOff() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChildClickRelativeLayout layout = new ChildClickRelativeLayout(a);
        Button child = new Button(a);
        int[] clicks = {0};
        child.setOnClickListener(v -> clicks[0]++);
        layout.addView(child, new ViewGroup.LayoutParams(200, 100));
        a.setContentView(layout);
        // Idling the looper completes layout, so the child has its 200x100 bounds before any
        // touch.
        shadowOf(Looper.getMainLooper()).idle();
        // A down and an up at (50,50) fall inside the child button.
        Runnable tap = () -> {
            touch(layout, MotionEvent.ACTION_DOWN, 50, 50);
            touch(layout, MotionEvent.ACTION_UP, 50, 50);
            shadowOf(Looper.getMainLooper()).idle();
        };
        tap.run();
        assertEquals(1, clicks[0]);
        // With child clicks off the layout takes the touch, so the child's count stays at 1.
        layout.setChildClickable(false);
        tap.run();
        assertEquals(1, clicks[0]);
    }
}
