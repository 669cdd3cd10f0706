/*
 * Stand-in for the video signalling server (a server that commands the cars, DESIGN.md): Java-
 * WebSocket's server on loopback. An app connects at /wswebclient/<its id>; for each session it
 * opens with a car's camera (data.sessionId, data.to = the camera's id) the stand-in plays the
 * car's part: __connectto is answered with _create (the ICE servers), __call with _offer (an SDP
 * offer of the car's audio and video), and after the app's __answer the car's _ice_candidate
 * follows. Every frame either way is recorded, in order; each frame sent carries data.to = the
 * app's id and the session id the app gave. The backend's global config points AppData at it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SignalServer extends WebSocketServer {
    private static final String PATH = "/wswebclient/";

    /** One recorded frame: who sent it (the app, or the stand-in for the car) and its JSON. */
    public static class Frame {
        public final boolean fromApp;
        public final JsonObject json;

        Frame(boolean fromApp, JsonObject json) {
            this.fromApp = fromApp;
            this.json = json;
        }

        public String event() {
            return json.get("eventName").getAsString();
        }

        public JsonObject data() {
            return json.getAsJsonObject("data");
        }

        /** A field of data as a string, or null. */
        public String get(String key) {
            return data().has(key) ? data().get(key).getAsString() : null;
        }
    }

    private static SignalServer running;

    private final List<Frame> frames = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private SignalServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
        setDaemon(true);
    }

    public static synchronized SignalServer launch() {
        if (running == null) {
            SignalServer s = new SignalServer();
            s.start();
            try {
                if (!s.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("signal stand-in did not start");
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            running = s;
            System.out.println("signal stand-in on " + s.host());
        }
        return running;
    }

    /** 127.0.0.1:port, the config's video_stream_domain. */
    public String host() {
        return getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** Every frame so far, both ways, in order. */
    public List<Frame> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    public void clear() {
        synchronized (frames) {
            frames.clear();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.startsWith(PATH) || path.length() == PATH.length()) {
            conn.close(1008, "no such path: " + path);
            return;
        }
        conn.setAttachment(path.substring(PATH.length()));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        Frame in = new Frame(true, json);
        synchronized (frames) {
            frames.add(in);
        }
        switch (in.event()) {
            case "__connectto":
                // one server with its URL as a plain string, one with an array, as RTCIceServer allows
                JsonArray urls = new JsonArray();
                urls.add("turn:" + host() + "?transport=udp");
                JsonArray servers = new JsonArray();
                servers.add(Backend.obj("urls", "stun:" + host()));
                servers.add(Backend.obj("urls", urls, "username", "car", "credential", "car-secret"));
                JsonObject ice = Backend.obj("iceServers", servers);
                send(conn, in, "_create", "iceServers", ice.toString(), "domainnameiceServers", "");
                break;
            case "__call":
                send(conn, in, "_offer", "type", "offer", "sdp", offer(in.get("source")));
                break;
            case "__answer":
                JsonObject candidate = Backend.obj("candidate", "candidate:1 1 udp 2122260223 "
                        + getAddress().getAddress().getHostAddress() + " " + getPort() + " typ host generation 0",
                        "sdpMid", "0", "sdpMLineIndex", 0);
                send(conn, in, "_ice_candidate", "candidate", candidate.toString());
                break;
            default:
                // __ice_candidate, __disconnected and the rest are only recorded
        }
    }

    /** Sends the car's reply to a frame of the app: data.to = the app's id (its path), same session. */
    private void send(WebSocket conn, Frame to, String event, String... fields) {
        JsonObject data = Backend.obj("sessionId", to.get("sessionId"), "messageId", UUID.randomUUID().toString(),
                "from", to.get("to"), "to", conn.<String>getAttachment());
        for (int i = 0; i < fields.length; i += 2) data.addProperty(fields[i], fields[i + 1]);
        JsonObject json = Backend.obj("eventName", event, "data", data);
        synchronized (frames) {
            frames.add(new Frame(false, json));
        }
        conn.send(json.toString());
    }

    /** The car's offer: its microphone and speaker both ways, its camera sending, a data channel. */
    private static String offer(String source) {
        String ice = "a=ice-ufrag:car0\r\na=ice-pwd:carcarcarcarcarcarcarcar\r\na=setup:actpass\r\n";
        return "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=" + source + "\r\nt=0 0\r\na=group:BUNDLE 0 1 2\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n" + ice + "a=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\n" + ice + "a=sendonly\r\na=rtpmap:96 H264/90000\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:2\r\n" + ice;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }
}
