/*
 * Drives the driving screen with synthetic touches and clicks and checks the command strings that
 * reach the car's control topic, unframed by sent and filtered by commands. Each test first
 * changes the car's settings in the backend where needed, then calls open, so the screen reads
 * them while starting. control.clear() before a step makes the next wait or assertion see only
 * what that step caused. Other tests time a lap by publishing to the car's lap topic on the local
 * MQTT broker, and check that closing stops the car, the heartbeat and the sticks' sender threads.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.sollenix.qjhulian.ui.frag.ImageJoystickView;
import com.sollenix.qjhulian.ui.frag.JoystickView;
import com.sollenix.qjhulian.ui.frag.PreferenceManager;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;
import com.sollenix.qjhulian.ui.mycar.LeaderboardActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Driving on the driving screen: the sticks of each car type and the buttons, over the control socket. */
public class DriveTest extends DriveScreenTest {
    /** Pushes stick to one end and the other, then lets go: each sends its command. */
    static void drag(String topic, View stick, float x1, float y1, float x2, float y2, String... commands) {
        // Each wait must see its command before the next touch, so a missing one fails on its own
        // step; commands needs at least three entries, one each for the press, the move and the
        // release.
        touch(stick, MotionEvent.ACTION_DOWN, x1, y1);
        waitSent(topic, commands[0]);
        touch(stick, MotionEvent.ACTION_MOVE, x2, y2);
        waitSent(topic, commands[1]);
        touch(stick, MotionEvent.ACTION_UP, x2, y2);
        waitSent(topic, commands[2]);
    }

    /**
     * The buffer is cleared first so that the heart#, md and sp found here were sent during the
     * idle second, with no stick held.
     */
    static void beatsWhileIdle(String topic) {
        control.clear();
        idleFor(1000);
        waitFor("heart, md and sp while idle", () -> sent(topic).stream().anyMatch(c -> c.startsWith("heart#"))
                && sent(topic).contains("md") && sent(topic).contains("sp"));
    }

    @Test
    public void carType1SticksDriveWithTheThrottleCapAndBeatWhileIdle() throws Exception {
        // The topic differs from the serial, so the topic is fixed per car rather than derived
        // here.
        String topic = "TOPIC8A1B2C";
        WsCarVideo a = open("13800000001", "RC8A1B2C3D4E", "my_car");
        ViewGroup root = a.findViewById(R.id.fl_video_container);
        waitSent(topic, "OM#1500");
        List<JoystickView> sticks = children(root, JoystickView.class);
        // The count of calls to the settings endpoint must reach exactly three before any stick is
        // touched.
        waitFor("the sticks' settings", () -> calls("getVehicleControlSettings.php") == 3);
        View throttle = sticks.get(0), steering = sticks.get(1);
        // r is 90 dp in pixels, so (tx, ty - r) is the stick's centre pushed one radius up; the
        // commands below show full travel giving 2000 forward and 1000 back.
        float r = 90 * a.getResources().getDisplayMetrics().density;
        float tx = throttle.getWidth() / 2f, ty = throttle.getHeight() / 2f;

        // A press already away from the centre sends a command at once, with no move needed.
        touch(throttle, MotionEvent.ACTION_DOWN, tx, ty - r);
        waitSent(topic, "fd#2000");
        touch(throttle, MotionEvent.ACTION_MOVE, tx, ty - r / 2);
        // The forward range runs from 1500 at the centre to 2000 at r, so r / 2 gives 1500 + 500 /
        // 2 = 1750.
        waitSent(topic, "fd#1750"); // half way forward, half the forward range
        control.clear();
        idleFor(1000);
        waitFor("a heartbeat", () -> sent(topic).stream().anyMatch(c -> c.startsWith("heart#")));
        // While the throttle is held the heartbeat goes on, but the idle sp does not.
        assertFalse("no sp while the throttle is held", sent(topic).contains("sp"));
        touch(throttle, MotionEvent.ACTION_MOVE, tx, ty + r / 2);
        // Below the centre the range runs down: r / 2 gives 1500 - 500 / 2 = 1250, and r gives
        // 1000.
        waitSent(topic, "bk#1250");
        touch(throttle, MotionEvent.ACTION_MOVE, tx, ty + r);
        waitSent(topic, "bk#1000");
        touch(throttle, MotionEvent.ACTION_UP, tx, ty + r);
        waitSent(topic, "sp");
        float sx = steering.getWidth() / 2f, sy = steering.getHeight() / 2f;
        // On the steering stick right of the centre gives lt and left gives rt; letting go sends
        // md where the throttle sends sp.
        drag(topic, steering, sx + r, sy, sx - r, sy, "lt#2000", "rt#1000", "md");
        beatsWhileIdle(topic);
        // Pressed again so that a cancel, rather than an up, ends the gesture.
        touch(steering, MotionEvent.ACTION_DOWN, sx + r, sy);
        waitSent(topic, "lt#2000");
        control.clear();
        touch(steering, MotionEvent.ACTION_CANCEL, sx + r, sy); // the system takes the gesture over
        waitSent(topic, "md");

        // the throttle cap: the slider at the bottom left limits full throttle
        SeekBar cap = children(root, SeekBar.class).get(0);
        // The cap starts at 100, where 100 * 5 + 1500 = 2000, the full forward value seen above.
        assertEquals(100, cap.getProgress());
        // A tap at the slider's middle moves the progress towards half, around 50, or 1750 by the
        // formula below.
        touch(cap, MotionEvent.ACTION_DOWN, cap.getWidth() / 2f, cap.getHeight() / 2f);
        touch(cap, MotionEvent.ACTION_UP, cap.getWidth() / 2f, cap.getHeight() / 2f);
        // The same mapping the screen is expected to use: progress 0 caps forward at 1500 and 100
        // at 2000, so any tap short of the ends lands strictly between.
        int max = cap.getProgress() * 5 + 1500;
        assertTrue("capped at " + max, max > 1500 && max < 2000);
        // Only the forward end is capped; full back still sends bk#1000.
        drag(topic, throttle, tx, ty - r, tx, ty + r, "fd#" + max, "bk#1000", "sp");
    }

    @Test
    public void imageSticksDriveCarTypes3And4AndType3HasItsArmButtons() throws Exception {
        PreferenceManager.setRunnablePosted(context(), true); // as left by a process killed while driving
        // Cars of types 3 and 4 are run in turn in one test, each with its own user, serial and
        // topic, and the type is written into the settings before open.
        for (int type = 3; type <= 4; type++) {
            String serial = type == 3 ? "RC5F6A7B8C9D" : "RC0E1F2A3B4C", topic = type == 3 ? "TOPIC5F6A7B" : "TOPIC0E1F2A";
            car(serial).getAsJsonObject("settings").addProperty("car_type", type);
            WsCarVideo a = open(type == 3 ? "13800000003" : "13800000002", serial, "my_car");
            ViewGroup root = a.findViewById(R.id.fl_video_container);
            waitFor("the image sticks", () -> children(root, ImageJoystickView.class).size() == 2);
            View left = children(root, ImageJoystickView.class).get(0), right = children(root, ImageJoystickView.class).get(1);
            assertEquals(View.GONE, a.findViewById(R.id.btn_hight).getVisibility());
            float x = left.getWidth() / 2f, y = left.getHeight() / 2f;
            // Pressing above the top (-y) and moving well below the bottom (4 * y) still gives
            // 2000 and 1000, so travel past the edge goes no further than the end value.
            drag(topic, left, x, -y, x, 4 * y, "fd#2000", "bk#1000", "sp");
            // The right image stick steers: from far right to past the left edge gives lt#2000 and
            // rt#1000, then md on release.
            drag(topic, right, 4 * x, y, -x, y, "lt#2000", "rt#1000", "md");
            beatsWhileIdle(topic);

            // The arm buttons are found as Buttons in the rows nested in the container's
            // LinearLayouts, two levels down.
            List<Button> arm = new ArrayList<>();
            for (LinearLayout buttons : children(root, LinearLayout.class)) {
                for (LinearLayout row : children(buttons, LinearLayout.class)) arm.addAll(children(row, Button.class));
            }
            // Type 3 has four arm buttons and type 4 none, so the loop below sends nothing for
            // type 4.
            assertEquals(type == 3 ? 4 : 0, arm.size());
            List<String> got = new ArrayList<>();
            for (Button b : arm) {
                // send clears the buffer and returns the first command after the touch, so press
                // and release each yield exactly one entry.
                got.add(send(topic, () -> touch(b, MotionEvent.ACTION_DOWN, 1, 1)));
                got.add(send(topic, () -> touch(b, MotionEvent.ACTION_UP, 1, 1)));
            }
            // Each press sends a non-zero value on ql or qr and each release sends 0 on the same
            // channel, in the order the buttons are laid out.
            if (type == 3) assertEquals(Arrays.asList("ql#1", "ql#0", "qr#1", "qr#0", "ql#2", "ql#0", "qr#2", "qr#0"), got);
        }
    }

    @Test
    public void aCategory1CarBrakesOnTheFirstPullBackAndReversesOnTheNext() throws Exception {
        String topic = "TOPIC8A1B2C";
        JsonObject settings = car("RC8A1B2C3D4E").getAsJsonObject("settings");
        settings.addProperty("car_category", 1);
        settings.addProperty("car_id", "LAP8A1B2C");
        // The log count before open, so the wait below counts only the two entries this screen's
        // sticks add.
        int applied = ShadowLog.getLogsForTag("throttleValue_max").size();
        WsCarVideo a = open("13800000001", "RC8A1B2C3D4E", "my_car");
        waitSent(topic, "OM#1500");
        // Each stick logs once when it takes the settings; waiting for both keeps the first touch
        // from using the defaults.
        waitFor("both sticks to take the settings", () -> ShadowLog.getLogsForTag("throttleValue_max").size() == applied + 2);
        View throttle = children(a.findViewById(R.id.fl_video_container), JoystickView.class).get(0);
        float r = 90 * a.getResources().getDisplayMetrics().density;
        float tx = throttle.getWidth() / 2f, ty = throttle.getHeight() / 2f;
        // For category 1 the first pull back brakes over a smaller range: half way gives 1500 -
        // 250 / 2 = 1375, so the brake ends at 1250.
        touch(throttle, MotionEvent.ACTION_DOWN, tx, ty + r / 2);
        waitSent(topic, "bk#1375"); // the brake, half way: half the brake range
        touch(throttle, MotionEvent.ACTION_MOVE, tx, ty + r);
        touch(throttle, MotionEvent.ACTION_UP, tx, ty + r);
        waitSent(topic, "sp");
        control.clear();
        // After the release the same half-way pull reverses, giving 1500 - 500 / 2 = 1250 as on a
        // type-1 car.
        touch(throttle, MotionEvent.ACTION_DOWN, tx, ty + r / 2);
        waitSent(topic, "bk#1250"); // reverse
        // Only the reverse value is sent on this second pull, with no brake command before it.
        assertEquals(Arrays.asList("bk#1250"), commands(topic));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonsSendTheChannelValuesOfTheSettingsAndFireCoolsDown() throws Exception {
        String topic = "TOPIC8A1B2C";
        JsonObject settings = car("RC8A1B2C3D4E").getAsJsonObject("settings");
        settings.addProperty("hhh", "挡位#1900-1100#true");
        settings.addProperty("ch1", "云台水平#2400-600#true");
        settings.addProperty("ch2", "云台俯仰#2300-700#true");
        settings.addProperty("ch3", "前差速#1800-1200#true");
        settings.addProperty("ch4", "后差速#1700-1300#true");
        // The ch5 entry has an empty range and a false flag; the expected list below has no C6
        // entry from a seek bar, and C6 is sent only by fire.
        settings.addProperty("ch5", "通道5#-#false"); // saved with its ends left empty
        WsCarVideo a = open("13800000001", "RC8A1B2C3D4E", "my_car");
        waitSent(topic, "OM#1500");
        waitFor("the diff buttons", () -> a.findViewById(R.id.btn_qq).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.btn_hq).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.seekBar_CH1).getVisibility());

        List<String> got = new ArrayList<>();
        // Each button is clicked twice, and each click must send one command, so a button's two
        // values alternate.
        for (int id : new int[]{R.id.btn_hight, R.id.btn_led, R.id.btn_spled, R.id.btn_qq, R.id.btn_hq}) {
            got.add(send(topic, () -> click(a, id)));
            got.add(send(topic, () -> click(a, id)));
        }
        // Seek bars map progress 100 to the upper end and 0 to the lower end of their range: ch1
        // gives C2#2400 and ch2 gives C3#700, so the settings' ch number is one below the
        // command's C number.
        got.add(send(topic, () -> ((SeekBar) a.findViewById(R.id.seekBar_CH1)).setProgress(100)));
        got.add(send(topic, () -> ((SeekBar) a.findViewById(R.id.seekBar_CH2)).setProgress(0)));
        // hhh toggles from 1900 to 1100; ch3 and ch4 start at their lower end (1200, 1300) and
        // then go up, while the led buttons send fixed 1000 and 2000 pairs in opposite orders.
        assertEquals(Arrays.asList("C1#1900", "C1#1100", "HO#1000", "HO#2000", "HP#2000", "HP#1000",
                "C4#1200", "C4#1800", "C5#1300", "C5#1700", "C2#2400", "C3#700"), got);

        // fire: C6 (bullet_channel) at once, the sweep counts the 3 s cooldown down, then C6 back
        View fire = a.findViewById(R.id.btn_launch_ly);
        View sweep = a.findViewById(R.id.coolDownView);
        assertEquals(View.VISIBLE, fire.getVisibility());
        // With the choreographer paused, frames are drawn only as the clock moves, so idleFor
        // decides how far the sweep has run.
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the sweep can be watched
        // A press sends the fire value right away, before any cooldown frame.
        assertEquals("C6#1900", send(topic, () -> touch(fire, MotionEvent.ACTION_DOWN, 1, 1)));
        idleFor(20);
        assertEquals(View.VISIBLE, sweep.getVisibility());
        int w = sweep.getWidth(), h = sweep.getHeight();
        assertTrue("a full circle at first", alpha(sweep, w / 4, h / 4) > 0);
        // Polled in 100 ms steps, up to 3 s, until the top-left quarter is no longer painted.
        for (int waited = 0; waited < 3000 && alpha(sweep, w / 4, h / 4) > 0; waited += 100) idleFor(100);
        // When the top left clears, the top right and bottom right must still be painted, so the
        // sweep clears from the top left around the circle.
        assertTrue("the top left clears first", alpha(sweep, w / 4, h / 4) == 0
                && alpha(sweep, w * 3 / 4, h / 4) > 0 && alpha(sweep, w * 3 / 4, h * 3 / 4) > 0);
        control.clear();
        // This second press falls inside the cooldown; the assertion below shows it sends nothing
        // of its own.
        touch(fire, MotionEvent.ACTION_DOWN, 1, 1);
        idleFor(3500);
        waitSent(topic, "C6#1100");
        // After the 3.5 s idle the only command is C6#1100, the value sent when the cooldown ends,
        // and the sweep view is hidden again.
        assertEquals(Arrays.asList("C6#1100"), commands(topic));
        assertEquals(View.GONE, sweep.getVisibility());
    }

    /** The alpha the cooldown sweep paints at x, y. */
    static int alpha(View sweep, int x, int y) {
        // The view's own size is used, so x and y must fall inside it; ARGB_8888 keeps an alpha
        // channel, so unpainted pixels read 0.
        Bitmap shot = Bitmap.createBitmap(sweep.getWidth(), sweep.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come from drawing only under the NATIVE graphics mode that the fire test
        // sets.
        sweep.draw(new Canvas(shot));
        return Color.alpha(shot.getPixel(x, y));
    }

    @Test
    public void theTrackSensorTimesALapOntoTheVenuesLeaderboard() throws Exception {
        JsonObject settings = car("RC8A1B2C3D4E").getAsJsonObject("settings");
        settings.addProperty("car_category", 1);
        settings.addProperty("car_id", "LAP8A1B2C");
        open("13800000001", "RC8A1B2C3D4E", "my_car");
        // A separate client with a random identifier acts as the track sensor on the local broker.
        Mqtt5BlockingClient sensor = Mqtt5Client.builder().identifier(UUID.randomUUID().toString()).serverHost("127.0.0.1").serverPort(1883).buildBlocking();
        sensor.connect();
        // The app may not yet be subscribed when the screen opens, so hello is published on every
        // poll until the app shows it in a toast.
        waitFor("the app on the car's topic", () -> {
            sensor.publishWith().topic("LAP8A1B2C").payload("hello".getBytes(StandardCharsets.UTF_8)).send();
            return "官方消息: hello".equals(toast());
        });
        // The first detection starts the lap and the second ends it and submits the time, each
        // confirmed by its own toast.
        sensor.publishWith().topic("LAP8A1B2C").payload("detected".getBytes(StandardCharsets.UTF_8)).send();
        waitFor("the lap started", () -> "竞速开始".equals(toast()));
        sensor.publishWith().topic("LAP8A1B2C").payload("detected".getBytes(StandardCharsets.UTF_8)).send();
        waitFor("the lap submitted", () -> "成绩已提交".equals(toast()));
        sensor.disconnect();

        LeaderboardActivity board = RankTest.leaderboard();
        // The board's list must reach five rows before its rows are read.
        waitFor("the lap on the board", () -> rows(board.getWindow().getDecorView(), R.id.leaderboard_recyclerview).getAdapter().getItemCount() == 5);
        RecyclerView list = rows(board.getWindow().getDecorView(), R.id.leaderboard_recyclerview);
        assertEquals("车手阿明", rowText(list, 0, R.id.player_name));
        // Two detections sent back to back make the lap last under a second, so the time reads
        // 00:00 and three digits, and it ranks first.
        assertTrue("a lap of a moment", rowText(list, 0, R.id.player_time).matches("00:00:\\d{3}"));
    }

    @Test
    public void closingMyCarStopsTheCarAndTheControlConnection() throws Exception {
        String topic = "TOPIC8A1B2C";
        // The count of sender threads before opening, so the last wait checks that this screen's
        // senders stopped.
        long senders = senders();
        WsCarVideo a = open("13800000001", "RC8A1B2C3D4E", "my_car");
        waitSent(topic, "OM#1500");
        // While driven the car's status in the backend is one value; closing must set it back to
        // the other.
        assertEquals("占有", car("RC8A1B2C3D4E").get("status").getAsString());
        click(a, R.id.btn_close);
        assertTrue(a.isFinishing());
        waitFor("the car stopped", () -> car("RC8A1B2C3D4E").get("status").getAsString().equals("在线"));
        // The sleeps before and after the idle period let any line already on its way arrive, so
        // the check sees only what was sent after closing.
        Thread.sleep(300);
        control.clear();
        // Two idle seconds, which would cover several heartbeats, must bring no line at all.
        idleFor(2000);
        Thread.sleep(300);
        assertEquals("no heartbeat after closing", Arrays.asList(), sent(topic));
        closeScreen();
        // Threads end asynchronously, so this waits for the count to drop back rather than
        // asserting at once.
        waitFor("the sticks' senders to stop", () -> senders() <= senders);
    }

    /** The sticks' message sender threads running now. */
    static long senders() {
        // Counts the threads whose current stack holds a frame whose method name begins with
        // lambda$startMessageSender.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().startsWith("lambda$startMessageSender"))).count();
    }
}
