package com.sollenix.qjhulian;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;
import com.sollenix.qjhulian.ui.service.AppData;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.ControlServer;

/** The driving screen opened as the app opens it, and what the car-control stand-in received. */
public abstract class DriveScreenTest extends AppTest {
    protected static ControlServer control;
    private ActivityController<WsCarVideo> screen;

    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
    }

    /**
     * After a non-first launch (which loads the global config) of a user logged in with phone, the
     * screen started with the extras CarAdapter (my_car) or ShareAdapter (share_a) put in.
     */
    protected WsCarVideo open(String phone, String serial, String type) throws Exception {
        closeScreen();
        JsonObject user = loggedIn(phone);
        context().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("nickname", user.get("nickname").getAsString()).commit();
        launch();
        waitFor("the global config", () -> AppData.GetAppData().controlPort != 0);
        control = ControlServer.start();
        control.clear();
        Intent intent = new Intent(context(), WsCarVideo.class).putExtra("serial_number", serial).putExtra("type", type);
        long answered = statusAnswers();
        screen = Robolectric.buildActivity(WsCarVideo.class, intent).setup();
        // the start ends with the car-status answer; waiting for it keeps it from reaching a later test
        waitFor("the car's status", () -> statusAnswers() > answered);
        return screen.get();
    }

    /** How many car-status answers (UpdateVehicleStatus with status 1) the screen has logged. */
    private static long statusAnswers() {
        return ShadowLog.getLogsForTag("UpdateStatus").stream().filter(l -> l.msg.contains("image_device_serial")).count();
    }

    protected static JsonObject car(String serial) {
        return backend.find("cars", "serial_number", serial);
    }

    /** The commands received for topic, unframed ("+F+topic+fd#2000-" is "fd#2000"). */
    protected static List<String> sent(String topic) {
        List<String> out = new ArrayList<>();
        String head = "+F+" + topic + "+";
        for (String line : control.lines()) {
            if (line.startsWith(head) && line.endsWith("-")) out.add(line.substring(head.length(), line.length() - 1));
        }
        return out;
    }

    /** Those commands without the heartbeat's heart#, md and sp. */
    protected static List<String> commands(String topic) {
        List<String> out = sent(topic);
        out.removeIf(c -> c.startsWith("heart#") || c.equals("md") || c.equals("sp"));
        return out;
    }

    protected static void waitSent(String topic, String command) {
        waitFor(command + " sent", () -> sent(topic).contains(command));
    }

    /** Runs action and waits for the first command (heartbeat aside) it sends for topic. */
    protected static String send(String topic, Runnable action) {
        control.clear();
        action.run();
        waitFor("a command for " + topic, () -> !commands(topic).isEmpty());
        return commands(topic).get(0);
    }

    /** The children of group that are of type. */
    protected static <T extends View> List<T> children(ViewGroup group, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) out.add(type.cast(group.getChildAt(i)));
        }
        return out;
    }
}
