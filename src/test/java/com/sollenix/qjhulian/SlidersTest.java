/*
 * Covers the car control settings screen from end to end. The screen is opened from the car tab,
 * its loaded values are read, the seek bars, switches and channel fields are changed with real
 * touch events, and the result is saved. Each save is checked against the backend's stored
 * settings and against a fresh reload of the screen. settings() opens every screen instance and
 * treats the OTA version text ending in 1.0.3 as the sign of a finished load. save() waits for a
 * new toast after the tap. The OTA test breaks and restores the control socket by changing
 * AppData.controlPort and follows the reconnect through SocketClient's log lines.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.SocketClient;
import com.sollenix.qjhulian.ui.frag.SlidersActivity;
import com.sollenix.qjhulian.ui.myset.MyMainActivity;
import com.sollenix.qjhulian.ui.service.AppData;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import standin.ControlServer;

/** The car tab's control settings (SlidersActivity): load, change, save, reload; the OTA command. */
public class SlidersTest extends AppTest {

    /** Taps the first car's settings button and starts the screen it asks for; waits for the loaded settings. */
    static SlidersActivity settings(MyMainActivity main) {
        // performClick returns true only when a click listener ran, so this fails if the first car
        // row's button has no handler.
        assertTrue(CarTest.row(main, 0).findViewById(R.id.button_stop).performClick());
        SlidersActivity s = next(main, SlidersActivity.class);
        waitFor("the loaded settings", () -> text(s, R.id.ota_version).endsWith("1.0.3"));
        return s;
    }

    /** A finger tap on the seek bar where its progress becomes the given value. */
    static void slide(SeekBar bar, int progress) {
        // The x position is the left padding plus the track width times progress/max. For example,
        // with width 500, paddings of 20 and max 100, progress 80 gives 20 + 460 × 80 / 100 = 388.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
        // The tap has to land exactly on the value, so rounding in the position would show up
        // here.
        assertEquals(progress, bar.getProgress());
    }

    static int progress(Activity a, int id) {
        return ((SeekBar) a.findViewById(id)).getProgress();
    }

    /**
     * Works for any checkable view, such as the switches and the channel check buttons.
     */
    static boolean on(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    static void save(Activity a) {
        // The toast count is taken before the click so that an earlier toast is not taken as the
        // save's answer.
        int shown = ShadowToast.shownToastCount();
        click(a, R.id.btnSave);
        waitFor("the save answer", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("保存成功", toast());
    }

    @Test
    public void controlSettingsAreSavedAndComeBackOnReload() throws Exception {
        MyMainActivity main = CarTest.carTab("13800000001");
        SlidersActivity s = settings(main);
        // These are the values the backend holds before any change.
        assertEquals(100, progress(s, R.id.seekBarMaxThrottle));
        assertEquals(100, progress(s, R.id.seekBarReverseIntensity));
        assertEquals(50, progress(s, R.id.seekBarSteeringAdjustment));
        assertEquals(100, progress(s, R.id.md));
        assertFalse(on(s, R.id.switchExample));
        assertEquals("云台水平", text(s, R.id.ch1_name));
        assertEquals("2500", text(s, R.id.ch1_max));
        assertEquals("500", text(s, R.id.ch1_min));
        assertTrue(on(s, R.id.ch1_bt));

        slide(s.findViewById(R.id.seekBarMaxThrottle), 80);
        slide(s.findViewById(R.id.seekBarReverseIntensity), 60);
        slide(s.findViewById(R.id.seekBarSteeringAdjustment), 70);
        slide(s.findViewById(R.id.md), 90);
        // Clicks flip the loaded state, so the switch that started off ends up on.
        s.findViewById(R.id.switchExample).performClick();
        s.findViewById(R.id.md_bt).performClick();
        type(s, R.id.ch6_name, "喇叭");
        type(s, R.id.ch6_max, "1800");
        type(s, R.id.ch6_min, "1200");
        s.findViewById(R.id.ch6_bt).performClick();
        save(s);

        JsonObject stored = backend.find("cars", "serial_number", "RC8A1B2C3D4E").getAsJsonObject("settings");
        // The expected numbers line up with 1500 plus or minus 500 times the percentage: 80 gives
        // 1900 here and 60 gives 1200, 90 gives 1950 and 1050, and steering 70 matches 1700.
        assertEquals(1900, stored.get("throttle_max").getAsInt());
        assertEquals(1200, stored.get("throttle_min").getAsInt());
        assertEquals(1700, stored.get("direction_mid").getAsInt());
        assertEquals(1950, stored.get("direction_max").getAsInt());
        assertEquals(1050, stored.get("direction_min").getAsInt());
        assertTrue(stored.get("throttle").getAsBoolean());
        assertTrue(stored.get("direction").getAsBoolean());
        // A channel is stored as "name#max-min#enabled".
        assertEquals("喇叭#1800-1200#true", stored.get("ch6").getAsString());
        // Channel 1 was not touched, so it keeps the values it was loaded with.
        assertEquals("云台水平#2500-500#true", stored.get("ch1").getAsString());

        // The screen is closed and reopened so the values can only come from the backend.
        s.finish();
        SlidersActivity again = settings(main);
        assertEquals(80, progress(again, R.id.seekBarMaxThrottle));
        assertEquals(60, progress(again, R.id.seekBarReverseIntensity));
        assertEquals(70, progress(again, R.id.seekBarSteeringAdjustment));
        assertEquals(90, progress(again, R.id.md));
        assertTrue(on(again, R.id.switchExample));
        assertTrue(on(again, R.id.md_bt));
        assertEquals("喇叭", text(again, R.id.ch6_name));
        assertEquals("1800", text(again, R.id.ch6_max));
        assertEquals("1200", text(again, R.id.ch6_min));
        assertTrue(on(again, R.id.ch6_bt));

        // saving what was loaded stores the same values again
        JsonObject first = stored.deepCopy();
        // The snapshot is a deep copy, so the comparison is against the earlier values and not
        // against the live object the save writes into.
        save(again);
        assertEquals(first, backend.find("cars", "serial_number", "RC8A1B2C3D4E").getAsJsonObject("settings"));
    }

    @Test
    public void emptyChannelEndsComeBackAndAnIncompleteChannelLeavesSaveOff() throws Exception {
        // This holds the backend's own settings object. Reads later in the test see what a save
        // wrote, and the edit further down changes what the next load gets.
        JsonObject stored = backend.find("cars", "serial_number", "RC8A1B2C3D4E").getAsJsonObject("settings");
        MyMainActivity main = CarTest.carTab("13800000001");
        SlidersActivity cleared = settings(main);
        type(cleared, R.id.ch5_max, "");
        type(cleared, R.id.ch5_min, "");
        save(cleared);
        // Empty ends are stored as a bare "-" and the channel as off.
        assertEquals("通道5#-#false", stored.get("ch5").getAsString());
        cleared.finish();
        SlidersActivity again = settings(main);
        // Save turns on only after the whole load, so this wait ensures the channel fields are
        // filled before they are read.
        waitFor("the whole load, which lets Save on", () -> again.findViewById(R.id.btnSave).isEnabled());
        assertEquals("", text(again, R.id.ch5_max));

        // A channel value without the "#" parts, which the screen reports as a parse error.
        stored.addProperty("ch5", "通道5");
        int saves = calls("setVehicleControlSettings.php");
        assertTrue(CarTest.row(main, 0).findViewById(R.id.button_stop).performClick());
        SlidersActivity s = next(main, SlidersActivity.class);
        waitFor("the parse error", () -> "解析错误".equals(toast()));
        View save = s.findViewById(R.id.btnSave);
        // Raw touch events go through the real dispatch path, where a disabled button ignores the
        // tap.
        touch(save, MotionEvent.ACTION_DOWN, 1, 1);
        touch(save, MotionEvent.ACTION_UP, 1, 1);
        idleFor(100);
        // The extra real-time sleep gives any background request time to reach the backend before
        // the calls are counted.
        Thread.sleep(500);
        assertEquals("the channels not loaded are not overwritten", saves, calls("setVehicleControlSettings.php"));
    }

    @Test
    public void otaButtonSendsTheUpgradeCommandToTheCar() throws Exception {
        ControlServer control = ControlServer.start();
        MyMainActivity main = CarTest.carTab("13800000001");
        // no control connection, and the server cannot be reached as the screen opens: the client tries again by itself
        AppData app = AppData.GetAppData();
        // controlPort becomes non-zero once the app has loaded its global config.
        waitFor("the global config", () -> app.controlPort != 0);
        int port = app.controlPort;
        // An ephemeral loopback port is bound and closed again, which leaves a port nothing
        // listens on, so the next connect fails.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            app.controlPort = gone.getLocalPort();
        }
        // Log counts are taken first so that only new lines satisfy the waits.
        long reset = logs("All connection resources reset to null");
        // Closing the connection forces the screen to connect again when it opens.
        SocketClient.getInstance().closeConnection();
        waitFor("no connection", () -> logs("All connection resources reset to null") > reset);
        long failed = logs("Connection failed"), connected = logs("Socket connected");
        SlidersActivity s = settings(main);
        waitFor("the failed connect", () -> logs("Connection failed") > failed);
        // The working port is restored so the client's own retry succeeds.
        app.controlPort = port;
        waitFor("the connect tried again", () -> logs("Socket connected") > connected);
        // Earlier lines are cleared so only the command sent by the tap can match.
        control.clear();
        click(s, R.id.ota_up);
        waitFor("the upgrade command", () -> control.lines().contains("+F+RC8A1B2C3D4E+UP-"));
        // The OTA button stays disabled after the command is sent.
        assertFalse(s.findViewById(R.id.ota_up).isEnabled());
    }

    /** How many times SocketClient has logged that message. */
    static long logs(String message) {
        // Only exact message matches under the SocketClient tag are counted. Callers compare
        // against an earlier count.
        return ShadowLog.getLogsForTag("SocketClient").stream().filter(l -> l.msg.equals(message)).count();
    }
}
