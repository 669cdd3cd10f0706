/*
 * Opens the driving screen WsCarVideo for the owner of CAR and checks it against the frames
 * recorded by SignalServer, plus private fields read through reflection. drive() logs in, launches
 * the app, waits for AppData's socket, and returns a controller that is not yet created, so each
 * test chooses how far the lifecycle runs. with() groups the recorded frames by camera; events()
 * and first() then narrow them to one session. signal is cleared before every test, so frame
 * counts such as 7 cover only that test. A session counts as connected once its peer connection
 * client has a statsTimer.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;
import com.sollenix.qjhulian.ui.service.AppData;
import com.sollenix.qjhulian.ui.wsvideo.PeerConnectionClient.SignalingParameters;
import com.sollenix.qjhulian.ui.wsvideo.RearCameraManager;

import org.java_websocket.WebSocket;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.webrtc.MediaStreamTrack;
import org.webrtc.SessionDescription;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import standin.SignalServer;
import standin.SignalServer.Frame;

/**
 * The driving screen's start and video (issue 8): the owner opens their car from the car tab; the
 * screen loads the car's settings and status and signals its video sessions with the car's cameras
 * through the signalling stand-in.
 */
public class VideoTest extends AppTest {
    /**
     * FRONT and REAR are the camera serials that frames are addressed to. rearViewByKindOfCamera
     * overwrites the car's bk_image_device_serial to change the rear camera.
     */
    static final String CAR = "RC5F6A7B8C9D", FRONT = "RHZL-00-AAAA-BBBB-00000002", REAR = "RHZL-00-CCCC-DDDD-00000003";
    final SignalServer signal = SignalServer.launch();

    @Before
    public void clearSignal() {
        // Without this clear, frames kept from an earlier test would count toward sizes like
        // with(FRONT).size() == 7.
        signal.clear();
    }

    /** A non-first launch of the owner (which loads the global config), then the car tab's drive intent (not yet created). */
    ActivityController<WsCarVideo> drive(String phone, String serial) throws Exception {
        loggedIn(phone);
        launch();
        AppData app = (AppData) context();
        // Signalling goes over the app's socket, so no test may build the screen until that socket
        // is open.
        waitFor("the video socket", app::WebSocketIsOpen);
        // The type my_car is what the car tab sends. A venue's shared car sends share_a instead.
        Intent intent = new Intent(context(), WsCarVideo.class).putExtra("serial_number", serial).putExtra("type", "my_car");
        // The controller is not created here, so a test can call setup() or stop at create(), as
        // waitOverlayHidesOnConnectAndLeavingEndsSessions does.
        return Robolectric.buildActivity(WsCarVideo.class, intent);
    }

    /** The frames of the sessions with that camera: the app's to it, the car's from it. */
    List<Frame> with(String camera) {
        List<Frame> out = new ArrayList<>();
        // Frames the app sends name the camera in "to", and frames from the car name it in "from".
        // Both directions of a camera's sessions therefore end up in one list, in the order
        // recorded.
        for (Frame f : signal.frames()) if (camera.equals(f.get(f.fromApp ? "to" : "from"))) out.add(f);
        return out;
    }

    static List<String> events(List<Frame> frames, String session) {
        List<String> out = new ArrayList<>();
        // A null session keeps the events of every session.
        for (Frame f : frames) if (session == null || session.equals(f.get("sessionId"))) out.add(f.event());
        return out;
    }

    void connected(WsCarVideo a) {
        // The screen counts as connected once its wait overlay is GONE.
        waitFor("the video to connect", () -> a.findViewById(R.id.dev_video_new_ll_Wait).getVisibility() == View.GONE);
    }

    /** The first frame of that event in a camera's session. */
    Frame first(String camera, String session, String event) {
        // It returns null when no such frame exists yet, which lets waitFor poll with a null
        // check.
        for (Frame f : with(camera)) if (session.equals(f.get("sessionId")) && f.event().equals(event)) return f;
        return null;
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses, so the field
            // must be declared on the object's own class.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test with an AssertionError instead of a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** Whether the peer connection of a session's owner (the screen, or its RearCameraManager) is reported connected: stats run. */
    static boolean reported(Object owner) {
        Object client = field(owner, "peerConnectionClient");
        // A null client means no session has started yet. A non-null statsTimer means stats are
        // running, which is treated as connected.
        return client != null && field(client, "statsTimer") != null;
    }

    /** Whether a track of the screen's peer connection (localAudioTrack = microphone, remoteAudioTrack = car's sound) is on. */
    static boolean on(WsCarVideo a, String track) {
        // This fails with a NullPointerException if the client or the track field is still null.
        return ((MediaStreamTrack) field(field(a, "peerConnectionClient"), track)).enabled();
    }

    @Test
    public void screenLoadsCarAndSignalsVideo() throws Exception {
        WsCarVideo a = drive("13800000003", CAR).setup().get();
        connected(a);
        assertEquals(View.GONE, a.findViewById(R.id.btn_hight).getVisibility()); // car_type 3: no gear button
        assertEquals(0xFF2AA515, ((TextView) a.findViewById(R.id.btn_start)).getCurrentTextColor()); // online
        assertEquals("7.2 V", text(a, R.id.btn_voltage_name));
        assertEquals("60 %", text(a, R.id.btn_battery_name));
        assertEquals("0", text(a, R.id.speed));
        // ownid is the app's identity in signalling, expected in the from or to field of every
        // front frame.
        String own = ((AppData) context()).ownid;
        // Seven frames are five handshake events plus two candidates. The set check below then
        // proves there is exactly one __ice_candidate and one _ice_candidate.
        waitFor("the app's candidate", () -> with(FRONT).size() == 7);
        List<Frame> front = with(FRONT);
        List<String> events = events(front, a.sessionId);
        assertEquals(List.of("__connectto", "_create", "__call", "_offer", "__answer"), events.subList(0, 5));
        assertEquals(Set.of("__ice_candidate", "_ice_candidate"), Set.copyOf(events.subList(5, events.size())));
        for (Frame f : front) {
            assertEquals(a.sessionId, f.get("sessionId"));
            assertEquals(f.fromApp ? own : FRONT, f.get("from"));
            assertEquals(f.fromApp ? FRONT : own, f.get("to"));
        }
        // Index 2 is the __call frame, going by the handshake order checked above.
        assertEquals("MainStream", front.get(2).get("source"));
        assertEquals(List.of("viewer", "viewer-pwd"), List.of(front.get(2).get("user"), front.get(2).get("pwd")));
        // Index 4 is the __answer frame, and its SDP must declare a=recvonly, so the app only
        // receives media on this session.
        assertTrue(front.get(4).get("sdp").contains("a=recvonly"));
        for (Frame f : front) if (f.event().equals("__ice_candidate")) assertTrue(f.get("candidate").startsWith("candidate:"));
        // the rear camera runs its own session, on the second renderer
        waitFor("the rear session", () -> reported(field(a, "rearCameraManager")) && with(REAR).size() == 7);
        assertEquals(Set.of("__connectto", "_create", "__call", "_offer", "__answer", "__ice_candidate", "_ice_candidate"),
                Set.copyOf(events(with(REAR), null)));
        // The rear __call must carry the same viewer credentials as the front one.
        Frame rearCall = with(REAR).stream().filter(f -> f.event().equals("__call")).findFirst().get();
        assertEquals(List.of("viewer", "viewer-pwd"), List.of(rearCall.get("user"), rearCall.get("pwd")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.dev_video_second_VideoSurface).getVisibility());
        // both ICE servers of _create, the one whose urls is a plain string too
        assertEquals(2, ((SignalingParameters) field(a, "signalingParameters")).iceServers.size());
        // The rear manager parses _create separately and must also end up with both ICE servers.
        assertEquals(2, ((SignalingParameters) field(field(a, "rearCameraManager"), "signalingParameters")).iceServers.size());
    }

    @Test
    public void streamSwitchSpeakerMicrophoneAndRearView() throws Exception {
        ActivityController<WsCarVideo> screen = drive("13800000003", CAR).setup();
        WsCarVideo a = screen.get();
        connected(a);
        // The main session's id is kept, because switching streams replaces sessionId.
        String main = a.sessionId;
        click(a, R.id.btn_viodo);
        assertTrue(!main.equals(a.sessionId));
        // Seeing the car's _ice_candidate shows the new session got through the handshake.
        waitFor("the sub stream session", () -> events(with(FRONT), a.sessionId).contains("_ice_candidate"));
        List<String> sub = events(with(FRONT), a.sessionId);
        assertEquals(List.of("__connectto", "_create", "__call", "_offer", "__answer"), sub.subList(0, 5));
        // The sub session's frames must contain exactly one __answer.
        assertEquals(1, Collections.frequency(sub, "__answer"));
        // The sub session asks for SubStream, where screenLoadsCarAndSignalsVideo's session asked
        // for MainStream.
        assertEquals("SubStream", first(FRONT, a.sessionId, "__call").get("source"));
        // the new session is reported connected (stats start) and plays no sound until asked
        waitFor("the sub stream connected", () -> reported(a) && !on(a, "remoteAudioTrack"));
        click(a, R.id.btn_sound);
        waitFor("the car's sound on", () -> on(a, "remoteAudioTrack"));
        assertEquals("\ue8b8", text(a, R.id.btn_sound));

        click(a, R.id.btn_mic);
        // The mic button first shows a dialog, and its positive button is what leads to the
        // RECORD_AUDIO request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the permission request", () -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // Robolectric doesn't call the permission callback itself, so the permission is granted in
        // the shadow application and onRequestPermissionsResult is called by hand.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting the permission alone leaves the microphone off. The second mic click is what
        // turns it on.
        assertTrue(!on(a, "localAudioTrack"));
        click(a, R.id.btn_mic);
        waitFor("the microphone on", () -> on(a, "localAudioTrack"));
        assertEquals("\ue697", text(a, R.id.btn_mic));

        View rear = a.findViewById(R.id.dev_video_second_VideoSurface);
        Object rearCamera = field(a, "rearCameraManager");
        waitFor("the rear session", () -> reported(rearCamera));
        // The rear session's id is read from the first frame recorded for REAR.
        String rearSession = with(REAR).get(0).get("sessionId");
        Object rearAudio = field(rearCamera, "audioManager");
        click(a, R.id.btn_bk);
        assertEquals(View.GONE, rear.getVisibility());
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Hiding the rear view must abandon audio focus with the very listener held by the rear
        // manager's audioManager.
        assertEquals("the rear session's audio focus is given back", field(rearAudio, "audioFocusChangeListener"),
                shadowOf(audio).getLastAbandonedAudioFocusListener());
        waitFor("the rear session to end", () -> first(REAR, rearSession, "__disconnected") != null);
        // Clearing here makes get(0) below the first frame of the new rear session, so its id can
        // be compared with the old one.
        signal.clear();
        click(a, R.id.btn_bk);
        assertEquals(View.VISIBLE, rear.getVisibility());
        waitFor("a new rear session", () -> reported(rearCamera));
        assertTrue(!rearSession.equals(with(REAR).get(0).get("sessionId")));
        screen.pause().stop().destroy();
        // Destroying the screen must leave the system AudioManager in MODE_NORMAL.
        assertEquals("the phone's audio back to normal", AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void waitOverlayHidesOnConnectAndLeavingEndsSessions() throws Exception {
        // Only create() runs: the overlay is showing, and the car's status hasn't named a rear
        // camera yet.
        ActivityController<WsCarVideo> screen = drive("13800000003", CAR).create();
        WsCarVideo a = screen.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.dev_video_new_ll_Wait).getVisibility());
        click(a, R.id.btn_bk); // before the car's status has named a rear camera
        assertEquals("未配置后摄", toast());
        // The rest of the lifecycle runs only after the early rear-button toast has been checked.
        screen.start().postCreate(null).resume().visible();
        connected(a);
        waitFor("the rear session", () -> reported(field(a, "rearCameraManager")));
        String front = a.sessionId, rear = with(REAR).get(0).get("sessionId");
        // the signalling connection drops just before: the ends go out once it is back (5 s)
        for (WebSocket conn : signal.getConnections()) conn.close();
        waitFor("the signalling to drop", () -> !((AppData) context()).WebSocketIsOpen());
        // Closing happens while signalling is down, and the screen finishes at once.
        click(a, R.id.btn_close);
        assertTrue(a.isFinishing());
        screen.pause().stop();
        // This is a minimal answer description handed to both onLocalDescription callbacks after
        // the screen has stopped.
        SessionDescription late = new SessionDescription(SessionDescription.Type.ANSWER, "v=0");
        Thread engines = new Thread(() -> { // both engines report an answer just as the screen goes
            a.onLocalDescription(late);
            ((RearCameraManager) field(a, "rearCameraManager")).onLocalDescription(late);
        });
        // join makes sure both callbacks have returned before destroy() runs.
        engines.start();
        engines.join();
        screen.destroy();
        // Both sessions must still send __disconnected, once signalling is back.
        waitFor("both sessions to end", () -> first(FRONT, front, "__disconnected") != null && first(REAR, rear, "__disconnected") != null);
        // Destroying the screen must clear its peerConnectionClient field.
        assertEquals(null, field(a, "peerConnectionClient"));
    }

    @Test
    public void rearViewByKindOfCamera() throws Exception {
        JsonObject car = backend.find("cars", "serial_number", CAR);
        car.addProperty("bk_image_device_serial", "");
        ActivityController<WsCarVideo> none = drive("13800000003", CAR).setup();
        connected(none.get());
        // With bk_image_device_serial blanked, the rear button gives the same toast as before a
        // rear camera is known.
        click(none.get(), R.id.btn_bk);
        assertEquals("未配置后摄", toast());
        // The first screen is fully torn down before a second one is built for the same car.
        none.pause().stop().destroy();

        String xm = "XM0123456789"; // a 12-character XM camera plays through the XM SDK, not the signalling
        car.addProperty("bk_image_device_serial", xm);
        WsCarVideo a = drive("13800000003", CAR).setup().get();
        connected(a);
        View rear = a.findViewById(R.id.second_video_container);
        assertEquals(View.VISIBLE, rear.getVisibility());
        // The rear camera's serial goes to secondMediaManager's devId, and that manager's playing
        // flag must be true.
        assertEquals(xm, field(field(a, "secondMediaManager"), "devId"));
        assertEquals(true, field(field(a, "secondMediaManager"), "playing"));
        click(a, R.id.btn_bk);
        assertEquals(View.GONE, rear.getVisibility());
        click(a, R.id.btn_bk);
        assertEquals(View.VISIBLE, rear.getVisibility());
        // No signalling frame at all names the XM serial.
        assertEquals(List.of(), with(xm));
    }
}
