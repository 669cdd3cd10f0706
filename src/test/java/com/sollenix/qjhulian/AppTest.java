package com.sollenix.qjhulian;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.frag.WebViewActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * Base of the app's tests: the backend stand-in runs on loopback and every address setting
 * points at it; each test starts from the seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final Backend backend = Stand.start();

    @Before
    public void resetBackend() throws Exception {
        Stand.point(backend);
        backend.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the manifest's LAUNCHER activity, as the host does; get() follows a recreate. */
    protected static ActivityController<? extends Activity> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().resolveActivity(main, 0);
        main.setClassName(context(), info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(type, main).setup();
    }

    /** Lets the main looper's clock run for ms. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The intent with which from starts a type, waiting for it. */
    protected static Intent started(Activity from, Class<?> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            while (i != null && !i.getComponent().getClassName().equals(type.getName())) i = shadowOf(from).getNextStartedActivity();
            started[0] = i;
            return i != null;
        });
        return started[0];
    }

    /** Starts the activity that from started last, waiting for it to be started. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Stores a session for the user with that phone, as a login does, so the app starts logged in. */
    protected static JsonObject loggedIn(String phone) {
        JsonObject user = backend.find("users", "phone_number", phone);
        context().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
        context().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("Token", backend.newToken(user)).commit();
        context().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putInt("uid", user.get("uid").getAsInt()).commit();
        return user;
    }

    /** Starts the app logged in as the user with that phone; returns the main screen it opens. */
    protected static MyMainActivity mainScreen(String phone) throws Exception {
        loggedIn(phone);
        return next(launch().get(), MyMainActivity.class);
    }

    /** A reservation of uid at venue 1 (package 1, 10 minutes), as addReservation stores it. */
    protected static void reserved(int uid, String number, String status) {
        backend.list("reservations").add(Backend.obj("order_number", number, "uid", uid, "venue_id", 1, "order_status", status,
                "status", "1", "reservation_type", "1", "reservation_location", "城市赛车场", "reservation_time", "2026-12-01 10:00:00",
                "shop_id", 1, "minutes", 10, "battery", "10"));
    }

    /** How many requests the backend stand-in has had whose path ends with endpoint. */
    protected static int calls(String endpoint) {
        synchronized (backend.log) {
            return (int) backend.log.stream().filter(l -> l.endsWith("/" + endpoint)).count();
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue(v + " clickable", v.performClick());
    }

    protected static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The recycler's rows, laid out. */
    protected static RecyclerView rows(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    protected static String rowText(RecyclerView list, int position, int id) {
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    /** Presses a button of the latest alert dialog, once one shows, and runs its listener. */
    protected static AlertDialog press(int which) {
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The text on the clipboard, or null. */
    protected static String clip() {
        ClipData clip = ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText().toString();
    }

    /** The address the WebViewActivity that from started loads. */
    protected static String page(Activity from) {
        WebViewActivity web = next(from, WebViewActivity.class);
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
