/*
 * Runs a one-to-one WebRTC video session with a remote peer, using the shared WebSocket held by
 * the AppData application object for signaling. connect() makes a new session id, EGL context and
 * PeerConnectionClient, registers for socket messages and sends "__connectto". The server's
 * "_create" reply supplies ICE servers, and handleCreate then builds the peer connection and
 * either creates an offer or asks the peer to call. Incoming "_offer", "_answer" and
 * "_ice_candidate" messages carrying the current sessionId are fed to the client, and its local
 * SDP and candidates go back out as "__offer", "__answer" and "__ice_candidate". Remote video
 * reaches the SurfaceViewRenderer through a proxy sink that disconnect() detaches, and captured
 * frames are saved as JPEG files under DCIM.
 */
package com.sollenix.qjhulian.ui.wsvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.sollenix.qjhulian.ui.service.AppData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Serves as both the WebSocket listener registered in connect() and the event receiver passed to
 * PeerConnectionClient, so signaling in both directions passes through this one object and its
 * shared fields.
 */
public class RearCameraManager implements WebSocketMsgCallback, PeerConnectionClient.PeerConnectionEvents {
    private static final int REQUEST_CODE = 1;

    /**
     * Period passed to enableStatsEvents in callConnected() once the call is up.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * Passed to createPeerConnection as the remote video sink; its target can be swapped or
     * cleared without recreating the peer connection, which lets disconnect() stop frames from
     * reaching the renderer before the client is closed.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    private SurfaceViewRenderer surfaceViewRenderer;
    /**
     * Raw ICE server JSON string chosen in handleCreate and echoed unchanged as "iceservers" in
     * the "__call" and "__offer" messages.
     */
    private String iceserver;
    /**
     * Recreated on every connect(), which releases the previous context first; cleanup() releases
     * it and sets it to null.
     */
    private EglBase eglBase = null;
    private PeerConnectionClient peerConnectionClient = null;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private AppRTCAudioManager audioManager;
    /**
     * Set when "__call" is sent or when an initiator offer goes out; callConnected() subtracts it
     * from the current time to log the connection delay.
     */
    private long callStartedTimeMs;
    private AppData appData;

    /**
     * Written as "to" in every outgoing message; set on each connect().
     */
    private String peerid;
    /**
     * Read once from AppData in the constructor and written as "from" in every outgoing message.
     */
    private String ownid;
    private boolean micEnabled = true;
    private boolean speakerEnabled =false;
    /**
     * Fresh UUID per connect(); OnWebSocketMessage drops any message whose data.sessionId differs,
     * so replies to an earlier session are ignored.
     */
    private String sessionId;
    /**
     * Set only by initialize(), so that a second initialize() releases the renderer before
     * initializing it again.
     */
    private boolean isRendererInitialized = false;
    /**
     * Built in connect() with initiator false, no offer SDP and an empty candidate list, which
     * steers handleCreate into the branch that sends "__call" and makes onRemoteDescription answer
     * each remote description.
     */
    private PeerConnectionClient.SignalingParameters signalingParameters;

    private Context context;
    private Handler uiHandler;
    /**
     * The application context must be an AppData instance, otherwise the cast throws
     * ClassCastException; the Handler on the main looper is used by runOnUiThread when the context
     * is not an Activity.
     */
    public RearCameraManager(Context context, SurfaceViewRenderer surfaceViewRenderer) {
        this.context = context;
        this.surfaceViewRenderer = surfaceViewRenderer;
        this.appData = (AppData)context.getApplicationContext();
        this.ownid = appData.ownid;
        this.uiHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Prepares the renderer ahead of a call: the EGL context is created only if absent, and the
     * renderer setup is posted to the UI thread, where an IllegalStateException from init is
     * logged rather than thrown.
     */
    public void initialize() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        runOnUiThread(() -> {
            try {
                // Releasing first lets initialize() be called again, because the renderer cannot
                // be initialized twice without a release in between.
                if (isRendererInitialized) {
                    surfaceViewRenderer.release();
                }
                surfaceViewRenderer.init(eglBase.getEglBaseContext(), null);
                surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                isRendererInitialized = true;
            } catch (IllegalStateException e) {
                Log.e("RearCamera", "Renderer initialization error: " + e.getMessage());
            }
        });
        // Runs on the caller's thread right away, so the sink may point at the renderer before the
        // posted init has run.
        remoteProxyRenderer.setTarget(surfaceViewRenderer);
    }

    /**
     * Order matters: the new session id and peer id must exist before any message is built, the
     * client and its factory are created before the listener is added, and "__connectto" is sent
     * last so the "_create" reply finds everything ready.
     */
    public void connect(String peerid) {
        this.peerid = peerid;
        sessionId = UUID.randomUUID().toString();
        // A fresh EGL context replaces any earlier one, and the renderer is reinitialized against
        // it on the calling thread, unlike the posted setup in initialize().
        if (eglBase != null)
            eglBase.release();
        eglBase = EglBase.create();
        if(surfaceViewRenderer!=null)
            surfaceViewRenderer.release() ;
        surfaceViewRenderer.init(eglBase.getEglBaseContext(), null);
        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteProxyRenderer.setTarget(surfaceViewRenderer);
        List< PeerConnection.IceServer> iceServers = new ArrayList<>();
        List< IceCandidate> iceCandidates = new ArrayList<>();
        // Empty ICE server and candidate lists are placeholders; handleCreate fills iceServers
        // from the "_create" reply.
        signalingParameters = new PeerConnectionClient.SignalingParameters(
                iceServers, false, peerid, null, iceCandidates);
        createPeerConnection();

        // Registered before "__connectto" is sent so the server's reply cannot arrive unheard.
        appData.AddWebSocketListener(this);

        // OnWebSocketState does nothing, so "__connectto" goes out only if the socket is already
        // open at this moment.
        if (appData.WebSocketIsOpen() && peerid != null) {
            sendConnectTo();
        }
    }


    /**
     * Tears the call down in order: "__disconnected" is queued first while sessionId and peerid
     * are still set, the sink target is cleared so no frames reach the renderer, then recording is
     * stopped and the client closed, the audio manager stopped, and the listener removed; the EGL
     * context and renderer are left for cleanup().
     */
    public void disconnect() {
        SinglesendDisconnect();
        remoteProxyRenderer.setTarget(null);
        if (peerConnectionClient != null) {
            if (peerConnectionClient.isRecording()) {
                peerConnectionClient.stopRecord();
            }
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        if (appData != null) {
            appData.RemoveWebSocketListener(this);
        }
    }

    /**
     * Creates only the client and its factory with fixed parameters (1024x768 at 30 fps, "H264
     * High" video, "OPUS" audio); the peer connection itself is built later in handleCreate, once
     * ICE servers are known.
     */
    private void createPeerConnection() {

        final int videoWidth = 1024;
        final int videoHeight = 768;
        final int videoFps = 30;

        PeerConnectionClient.DataChannelParameters dataChannelParameters = new PeerConnectionClient.DataChannelParameters(
                true, -1, 30, "", false, 0);
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(false, true,
                        true, false, videoWidth, videoHeight, videoFps, 1024 * 1024, "H264 High",
                        true, false, 0, "OPUS", false,
                        false, false, false, false,
                        false, false, false
                        ,false, false, dataChannelParameters);
        // Create peer connection client.
        peerConnectionClient = new PeerConnectionClient(
                context, eglBase, peerConnectionParameters, this);
        // Default factory options are used unchanged.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        if( peerConnectionClient!= null){
            peerConnectionClient.createPeerConnectionFactory(options);
        }

        // Create and start an audio manager that reports audio device changes.
        audioManager = AppRTCAudioManager.create(context);
        // A new audio manager is created and started on every connect(); disconnect() stops it.
        audioManager.start(this::onAudioManagerDevicesChanged);
    }

    /**
     * Logs the available audio devices and the selected one.
     */
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d("TAG", "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * With an Activity the runnable runs at once when already on the UI thread; the Handler path
     * always posts, so with a Service context the work runs later even when the caller is on the
     * main thread.
     */
    private void runOnUiThread(Runnable runnable) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        } else {
            // For Service context, use a Handler post to main thread
            uiHandler.post(runnable);
        }
    }

    /**
     * Sends {"eventName":"__connectto","data":{sessionId, sessionType "app", a fresh messageId,
     * from, to}}; if building the JSON fails, the error is logged and nothing is sent.
     */
    private void sendConnectTo() {

        runOnUiThread(() -> {

            JSONObject jsondata = new JSONObject();
            String msgid = UUID.randomUUID().toString();
            try {
                jsondata.put("eventName", "__connectto");
                JSONObject jsdata = new JSONObject();
                jsdata.put("sessionId", sessionId);
                jsdata.put("sessionType", "app");
                jsdata.put("messageId", msgid);
                jsdata.put("from", ownid);
                jsdata.put("to", peerid);
                jsondata.put("data", jsdata);
            } catch (JSONException e) {
                Log.e("RearCamera", "JSON error: " + e.getMessage());
                return;
            }
            Log.d("RearCamera", "C->WSS: " + jsondata.toString());
            appData.wsSend(jsondata.toString());
        });
    }

    /**
     * Each message must be JSON with "eventName" and a "data" object holding "sessionId"; a
     * missing key throws JSONException, which is printed, and the message is dropped.
     */
    @Override
    public void OnWebSocketMessage(String message) {

        JSONObject jsresponse = null;
        String sessionid = new String();
        String eventName = "";

        try {
            jsresponse = new JSONObject(message);
            eventName = jsresponse.getString("eventName");
            JSONObject jdata = jsresponse.getJSONObject("data");

            sessionid = jdata.getString("sessionId");

            // Only messages for the current session are acted on or logged; all others are
            // silently ignored.
            if (sessionid.equals(this.sessionId)) {

                if (eventName.equals("_create")) {
                    // Both "iceServers" and "domainnameiceServers" must be present as strings,
                    // even if empty, or the JSONException aborts the whole message.
                    handleCreate(jdata.getString("iceServers"), jdata.getString("domainnameiceServers"));
                } else if (eventName.equals("_offer")) {
                    Log.d("OFFER SDP : ", jdata.getString("sdp"));
                    // fromCanonicalForm maps the lowercase names "offer" and "answer" to the
                    // matching SessionDescription.Type values.
                    SessionDescription.Type offersdp = SessionDescription.Type.fromCanonicalForm("offer");
                    onRemoteDescription(new SessionDescription(offersdp,
                            jdata.getString("sdp")));
                } else if (eventName.equals("_answer")) {
                    SessionDescription.Type answersdp = SessionDescription.Type.fromCanonicalForm("answer");
                    onRemoteDescription(new SessionDescription(answersdp,
                            jdata.getString("sdp")));
                } else if (eventName.equals("_ice_candidate")) {
                    // The candidate field is itself a JSON string, which toJavaCandidate parses
                    // again; an empty string is skipped, and a string that fails to parse yields
                    // null and is skipped.
                    String icecandstr = jdata.getString("candidate");
                    if (icecandstr != null && icecandstr.length() > 0) {
                        IceCandidate remoteice = toJavaCandidate(icecandstr);
                        if (remoteice != null)
                            onRemoteIceCandidate(remoteice);
                    }
                } else if (eventName.equals("_session_disconnected")) {
                } else if (eventName.equals("_post_message")) {
                } else if (eventName.equals("_connectinfo")) {
                } else if (eventName.equals("_session_failed")) {
                } else if (eventName.equals("_ping")) {
                }
                // The remaining event names are matched but ignored; they only lead to this log
                // line.
                Log.e("WsCarVideo", "WSS->C: " + message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * State changes are ignored; nothing is resent when the socket opens later.
     */
    @Override
    public void OnWebSocketState(int state) {

    }

    /**
     * Applied on the UI thread; a candidate that arrives after disconnect() has nulled the client
     * is logged and dropped.
     */
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        Log.d("WsCarVideo", "Received ICE candidate " + candidate.sdp);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e("WsCarVideo",
                            "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    /**
     * Expects text such as {"candidate":"candidate:1 1 udp ..."} and builds IceCandidate("0", 0,
     * "candidate:1 1 udp ..."); the mid and line index are always "0" and 0, whatever the peer
     * used. Returns null on malformed JSON or a missing key.
     */
    IceCandidate toJavaCandidate(String candidate) {
        JSONObject candidatestrjson;
        try {
            candidatestrjson = new JSONObject(candidate);

            return new IceCandidate(
                    "0", 0, candidatestrjson.getString("candidate"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applied on the UI thread; dropped with a log entry if the client is already closed.
     */
    public void onRemoteDescription(final SessionDescription sdp) {
        Log.d("WsCarVideo", "Received remote SDP  sdp =" + sdp.type.toString());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e("WsCarVideo", "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                // Because connect() always sets initiator to false, createAnswer follows every
                // remote description set here.
                if (!signalingParameters.initiator) {
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }


    /**
     * Called once the server's "_create" reply arrives; the non-empty domain-name list is kept in
     * iceserver for later messages, otherwise the plain list is kept.
     */
    private void handleCreate(String iceServers, String domainIceServers) throws JSONException {

        if (domainIceServers.length() > 0) {
            Log.e("domainnameiceServers", domainIceServers);
            this.iceserver = domainIceServers;
        } else {
            Log.e("iceServers", iceServers);
            this.iceserver = iceServers;
        }
        // The configured ICE servers are always parsed from the iceServers argument, whichever
        // string was kept above.
        signalingParameters.iceServers = IceServersFromPCConfigJSON(iceServers);

        // A local camera capturer is made only when video calling is enabled in the parameters
        // built by createPeerConnection; it may still be null if no camera opens.
        VideoCapturer videoCapturer = peerConnectionParameters.videoCallEnabled ? createVideoCapturer(): null;

        // Remote frames go to remoteProxyRenderer, so the renderer only shows them while the proxy
        // has a target.
        peerConnectionClient.createPeerConnection(
                null, remoteProxyRenderer, videoCapturer, signalingParameters);
            // initiator is false from connect(), and offerSdp is null there too, so in practice
            // this sends "__call" and waits for the peer's offer.
            if (signalingParameters.initiator) {
                Log.e("WsCarVideo", "Creating OFFER...");
                peerConnectionClient.createOffer();
            }
        else {
                if (signalingParameters.offerSdp != null) {
                    peerConnectionClient.setRemoteDescription(signalingParameters.offerSdp);
                    peerConnectionClient.createAnswer();
                }
                else {
                    // No offer yet: ask the peer to start the call
                    SinglesendCall();
                }
            // The list built in connect() is empty, so no candidates are added unless it was
            // filled in between.
            if (signalingParameters.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : signalingParameters.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }
    }

    /**
     * Parses {"iceServers":[{"urls":..., "username":..., "credential":...}]}. For example
     * {"iceServers":[{"urls":["url1","url2"],"username":"u","credential":"c"}]} gives two
     * IceServer entries, both with u and c. If a JSONException occurs partway, the servers added
     * before it are still returned; bad input as a whole gives an empty list.
     */
    protected List<PeerConnection.IceServer> IceServersFromPCConfigJSON(String pCConfigJSON) {

        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        String username = "";
        String credential = "";
        try {

            JSONObject json = new JSONObject(pCConfigJSON);
            JSONArray servers = json.getJSONArray("iceServers");
            for (int i = 0; i < servers.length(); ++i) {
                JSONObject server = servers.getJSONObject(i);
                // Reset for each entry so one server's username or credential is not carried over
                // to the next; a missing field becomes an empty string.
                if (server.has("credential")) credential = server.getString("credential");
                else credential = "";
                if (server.has("username")) username = server.getString("username");
                else username = "";
                // A missing "urls" key throws here and ends parsing at this entry.
                Object rawurls = server.get("urls");

                // urls is either one URL as a plain string or an array of them.
                if (rawurls instanceof String) {

                    iceServers.add(PeerConnection.IceServer.builder(server.getString("urls"))
                            .setUsername(username)
                            .setPassword(credential)
                            .createIceServer());
                }
                else if (rawurls instanceof JSONArray) {
                    JSONArray urls = (JSONArray) rawurls;

                    // Non-string array items are skipped, and an empty array adds nothing for that
                    // entry.
                    if (urls.length() > 0) {
                        for (int n = 0; n < urls.length(); ++n) {
                            Object uri = urls.get(n);
                            if (uri instanceof String) {

                                iceServers.add(PeerConnection.IceServer.builder(uri.toString())
                                        .setUsername(username)
                                        .setPassword(credential)
                                        .createIceServer());

                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return iceServers;
    }

    /**
     * Uses the Camera1 API, with true passed to the enumerator; a null result is logged and means
     * the call has no local video track source.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        if (videoCapturer == null) {
            Log.d("WsCarVideo","Failed to open camera");
            return null;
        }
        return videoCapturer;
    }


    /**
     * Picks a front-facing camera first and falls back to any other camera only if none of the
     * front ones yields a capturer; returns null when no device works, including when the device
     * list is empty.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {

        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Log.d("WsCarVideo","Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Log.d("WsCarVideo","Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Log.d("WsCarVideo","Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Log.d("WsCarVideo","Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Asks the peer to start the call: it records the start time and sends "__call" with mode
     * "live", source "MainStream", audio "sendrecv", video "recvonly", datachannel "true", the raw
     * iceserver string, and user and pwd read from JVM system properties, defaulting to empty
     * strings.
     */
    private void SinglesendCall() {
        Log.d("WsCarVideo", " SinglesendCall");
        callStartedTimeMs = System.currentTimeMillis();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsondata = new JSONObject();
                String msgid = UUID.randomUUID().toString();
                try {
                    jsondata.put("eventName", "__call");
                    JSONObject jsdata = new JSONObject();
                    jsdata.put("sessionId", sessionId);
                    jsdata.put("sessionType", "app");
                    jsdata.put("messageId", msgid);
                    jsdata.put("from", ownid);
                    jsdata.put("to", peerid);
                    jsdata.put("mode", "live");
                    jsdata.put("source", "MainStream");
                    jsdata.put("iceservers", iceserver);
                    jsdata.put("user", System.getProperty("qjhulian.device.user", ""));
                    jsdata.put("pwd", System.getProperty("qjhulian.device.pwd", ""));
                    jsdata.put("audio", "sendrecv");
                    jsdata.put("video", "recvonly");
                    jsdata.put("datachannel", "true");
                    jsondata.put("data", jsdata);
                } catch (JSONException e) {
                    Log.e("JWebSocketClient", "WebSocket register JSON error: " + e.getMessage());
                    return;
                }
                Log.d("WsCarVideo", "C->WSS: " + jsondata.toString());
                appData.wsSend(jsondata.toString());
            }
        });
    }
    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------

    // Send local peer connection SDP and ICE candidates to remote party.
    // Callbacks are routed to the UI thread.
    @Override
    public void onLocalDescription(final SessionDescription localsdp) {

        // Sends the local SDP as "__offer" when initiator is set (restarting the call timer and
        // adding mode, source, credentials and iceservers) or as "__answer" otherwise, then
        // applies the bitrate cap.
        Log.d("WsCarVideo", "onLocalDescription:-------------------------------- sdptyppe = " + localsdp.type.toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (signalingParameters.initiator) {
                    JSONObject jsondata = new JSONObject();
                    callStartedTimeMs = System.currentTimeMillis();
                    String msgid = UUID.randomUUID().toString();
                    try {
                        jsondata.put("eventName", "__offer");
                        JSONObject jsdata = new JSONObject();
                        jsdata.put("sessionId", sessionId);
                        jsdata.put("sessionType", "app");
                        jsdata.put("messageId", msgid);
                        jsdata.put("from", ownid);
                        jsdata.put("to", peerid);
                        jsdata.put("user", System.getProperty("qjhulian.device.user", ""));
                        jsdata.put("pwd", System.getProperty("qjhulian.device.pwd", ""));
                        jsdata.put("mode", "live");
                        jsdata.put("source", "MainStream");
                        jsdata.put("type", "offer");
                        jsdata.put("sdp", localsdp.description);
                        jsdata.put("iceservers", iceserver);
                        jsondata.put("data", jsdata);
                    } catch (JSONException e) {
                        Log.d("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                        return;
                    }
                    Log.d("WsCarVideo", "C->WSS: " + jsondata.toString());
                    appData.wsSend(jsondata.toString());

                } else {
                    JSONObject jsondata = new JSONObject();
                    String msgid = UUID.randomUUID().toString();
                    try {
                        jsondata.put("eventName", "__answer");
                        JSONObject jsdata = new JSONObject();
                        jsdata.put("sessionId", sessionId);
                        jsdata.put("sessionType", "app");
                        jsdata.put("messageId", msgid);
                        jsdata.put("from", ownid);
                        jsdata.put("to", peerid);
                        jsdata.put("type", "answer");
                        jsdata.put("sdp", localsdp.description);
                        jsondata.put("data", jsdata);
                    } catch (JSONException e) {
                        Log.d("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                        return;
                    }
                    Log.d("WsCarVideo", "C->WSS: " + jsondata.toString());
                    appData.wsSend(jsondata.toString());

                }

                // Reapplied after every local description, while the client is still open.
                if (peerConnectionClient != null && peerConnectionParameters.videoMaxBitrate > 0) {
                    // The cap is read from the parameters built in createPeerConnection.
                    Log.d("WsCarVideo", "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    /**
     * Sends each local candidate as "__ice_candidate" with label set to the m-line index, id to
     * the mid, and candidate to the raw SDP line; unlike incoming candidates, this candidate text
     * is not wrapped in JSON.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log.d("WsCarVideo", "onIceCandidate: " + candidate.sdp);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsondata = new JSONObject();
                String msgid = UUID.randomUUID().toString();
                try {
                    jsondata.put("eventName", "__ice_candidate");
                    JSONObject jsdata = new JSONObject();
                    jsdata.put("sessionId", sessionId);
                    jsdata.put("sessionType", "app");
                    jsdata.put("messageId", msgid);
                    jsdata.put("from", ownid);
                    jsdata.put("to", peerid);
                    jsdata.put("label", candidate.sdpMLineIndex);
                    jsdata.put("id", candidate.sdpMid);
                    jsdata.put("candidate", candidate.sdp);
                    jsondata.put("data", jsdata);
                } catch (JSONException e) {
                    Log.e("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                    return;
                }
                Log.d("WsCarVideo", "C->WSS: " + jsondata.toString());
                appData.wsSend(jsondata.toString());

            }
        });
    }

    /**
     * Removed candidates are not signaled to the peer.
     */
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }

    /**
     * Posts an empty task; ICE connection produces no action here.
     */
    @Override
    public void onIceConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onIceDisconnected() {
    }

    /**
     * Runs on the UI thread, applies the microphone and speaker flags to the client, and then
     * starts statistics.
     */
    @Override
    public void onConnected() {
        Log.e("WsCarVideo", "onConnected: ");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The defaults are micEnabled true and speakerEnabled false.
                if (peerConnectionClient != null) {
                    peerConnectionClient.setAudioEnabled(micEnabled);
                    peerConnectionClient.setAudioSpeakEnabled(speakerEnabled);
                }


                callConnected();
            }
        });
    }

    /**
     * Example: if "__call" went out at 10000 ms and this runs at 10750 ms, the logged delay is 750
     * ms; if no start time was recorded, the value is measured from zero.
     */
    private void callConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i("WsCarVideo", "Call connected: delay=" + delta + "ms");
        if (peerConnectionClient == null) {
            Log.w("WsCarVideo", "Call is connected in closed or error state");
            return;
        }

        // Enable statistics callback.
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
    }

    /**
     * Only notifies the peer; the local client stays open until disconnect() or cleanup() is
     * called.
     */
    @Override
    public void onDisconnected() {
        Log.e("WsCarVideo", "onDisconnected: ");
        SinglesendDisconnect();
    }

    /**
     * Sends "__disconnected" with the current sessionId and peerid; it is reached from both
     * onDisconnected and disconnect(), so one session can send it twice.
     */
    private void SinglesendDisconnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsondata = new JSONObject();
                String msgid = UUID.randomUUID().toString();
                try {
                    jsondata.put("eventName", "__disconnected");
                    JSONObject jsdata = new JSONObject();
                    jsdata.put("sessionId", sessionId);
                    jsdata.put("sessionType", "app");
                    jsdata.put("messageId", msgid);
                    jsdata.put("from", ownid);
                    jsdata.put("to", peerid);
                    jsondata.put("data", jsdata);
                } catch (JSONException e) {
                    Log.e("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                    return;
                }
                Log.d("WsCarVideo", "C->WSS: " + jsondata.toString());
                appData.wsSend(jsondata.toString());
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
    }

    @Override
    public void onPeerConnectionError(final String description) {

    }

    @Override
    public void onDataChennelState(final int dataid,String label) {
    }

    @Override
    public void onDataChennelRecvText(final int nDataChannelID, String buffer) {
    }

    @Override
    public void onDataChennelRecvRaw(final int nDataChannelID, byte[] buffer) {
    }

    /**
     * nv21.array() requires a buffer backed by an accessible array, since a direct buffer throws
     * UnsupportedOperationException.
     */
    @Override
    public void onPeerConnectionCapture(ByteBuffer nv21, int width, int height) {
        Bitmap bitmap = RHYuvHelper.NV21ToBitmap(context, nv21.array(), width, height);
        if (bitmap != null) {
            // The 14-digit second-resolution stamp means two captures in the same second share a
            // file name, and saveBitmap deletes the earlier file before writing.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            saveBitmap(bitmap, df.format(new Date()) + ".JPEG");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Writes a full-quality JPEG to the DCIM folder of external storage, adding a Camera subfolder
     * when Build.BRAND equals the one brand string checked, then inserts it into the MediaStore
     * image collection. Failures are printed, and the scan broadcast is still sent whether or not
     * the write succeeded.
     */
    public void saveBitmap(Bitmap bitmap, String bitName) {
        String fileName ;
        if (Build.BRAND .equals("Xiaomi") ){ // 小米手机
            fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + bitName ;

        } else {
            fileName = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + bitName ;
        }
        File file = new File(fileName);
        // Removes any existing file with the same name so the new capture replaces it.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 格式为 JPEG
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                out.close();
                // 插入图库
                MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), bitName, null);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 发送广播，通知刷新图库的显示
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileName)));
    }

    // 释放资源
    public void cleanup() {
        // disconnect() runs first so the peer is notified and the client closed before the
        // renderer and EGL context it draws with are released.
        disconnect();
        // 释放Surface Renderer
        surfaceViewRenderer.release();
        remoteProxyRenderer.setTarget(null);
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        // 释放PeerConnection
        if (peerConnectionClient != null) {
            if (peerConnectionClient.isRecording()) {
                peerConnectionClient.stopRecord();
            }
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
    }

    /**
     * onFrame and setTarget are synchronized on the same instance, so once setTarget(null)
     * returns, no later frame reaches the old target, and a frame that arrives with no target is
     * dropped.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

}
