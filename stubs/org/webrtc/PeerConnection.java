// Stand-in for org.webrtc.PeerConnection of the native WebRTC library. No media flows. It does the
// negotiation part: an offer or answer is built from the local tracks and the remote offer's
// m-lines, a remote description with sending audio/video m-lines yields remote tracks, one local
// host candidate (a real UDP port on loopback) is emitted after setLocalDescription, and the
// connection counts as connected once it has a remote description and a remote candidate.
// Observer callbacks run on the calling thread.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PeerConnection {
    /**
     * Fewer states than the real enums: ICE state has no CHECKING or COMPLETED here, and
     * connection state has no NEW, CONNECTING or CLOSED.
     */
    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { CONNECTED, DISCONNECTED, FAILED }

    // The stand-in gathers only a host candidate on loopback, so it asks no STUN or TURN server.
    public static class IceServer {
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * The server list is dropped, whereas the real configuration keeps it along with many
         * other settings.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /**
     * Three callbacks only; the real observer has many more, such as onSignalingChange and
     * onAddTrack.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);
    }

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>(); // by mid
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final String icePwd = UUID.randomUUID().toString().replace("-", "");
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private DatagramSocket socket;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Returns nothing and ignores streamIds, whereas the real method returns an RtpSender.
     */
    public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
    }

    public synchronized List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers.values());
    }

    // Offer: our audio both ways (if a microphone track was added), video receive-only.
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String[]> sections = new ArrayList<>();
        sections.add(new String[]{"m=audio 9 UDP/TLS/RTP/SAVPF 111", "0",
                hasLocal(AudioTrack.class) ? "sendrecv" : "recvonly", "a=rtpmap:111 opus/48000/2"});
        sections.add(new String[]{"m=video 9 UDP/TLS/RTP/SAVPF 96", "1", "recvonly", "a=rtpmap:96 H264/90000"});
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(sections)));
    }

    // Answer: one m-section per m-line of the remote offer, same formats, directions from our tracks.
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = remoteDescription;
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            return;
        }
        List<String[]> sections = new ArrayList<>();
        for (String[] s : parse(offer.description)) {
            String media = s[0].substring(2, s[0].indexOf(' '));
            String dir = s[2];
            boolean remoteSends = dir.equals("sendrecv") || dir.equals("sendonly");
            boolean weSend = (dir.equals("sendrecv") || dir.equals("recvonly"))
                    && hasLocal(media.equals("audio") ? AudioTrack.class : VideoTrack.class);
            String answerDir = remoteSends ? (weSend ? "sendrecv" : "recvonly") : (weSend ? "sendonly" : "inactive");
            String[] parts = s[0].split(" ", 3);
            String[] out = s.clone();
            out[0] = parts[0] + " 9" + (parts.length > 2 ? " " + parts[2] : "");
            out[2] = media.equals("application") ? "" : answerDir;
            sections.add(out);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(sections)));
    }

    /**
     * Only the first call gathers, and it yields one loopback candidate; the real connection
     * gathers from its interfaces and ICE servers.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        IceCandidate candidate;
        synchronized (this) {
            localDescription = sdp;
            candidate = gatherHostCandidate();
        }
        sdpObserver.onSetSuccess();
        if (candidate != null) {
            observer.onIceCandidate(candidate);
        }
    }

    /**
     * Never reports onSetFailure, even for malformed SDP, which the real connection rejects.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            remoteDescription = sdp;
            for (String[] s : parse(sdp.description)) {
                boolean remoteSends = s[2].equals("sendrecv") || s[2].equals("sendonly");
                if (remoteSends && !receivers.containsKey(s[1])) {
                    if (s[0].startsWith("m=audio")) {
                        receivers.put(s[1], new RtpReceiver(new AudioTrack()));
                    } else if (s[0].startsWith("m=video")) {
                        receivers.put(s[1], new RtpReceiver(new VideoTrack()));
                    }
                }
            }
        }
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (iceState == IceConnectionState.CLOSED) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        maybeConnect();
        return true;
    }

    /**
     * Ignores track and always gives one report of two values, where the real legacy call returns
     * a report per stats object.
     */
    public synchronized boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        StatsReport.Value[] values = {
                new StatsReport.Value("iceConnectionState", iceState.name()),
                new StatsReport.Value("remoteCandidates", String.valueOf(remoteCandidates.size())),
        };
        statsObserver.onComplete(new StatsReport[]{
                new StatsReport("conn", "googCandidatePair", System.currentTimeMillis(), values)});
        return true;
    }

    public synchronized void dispose() {
        iceState = IceConnectionState.CLOSED;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        receivers.clear();
        localTracks.clear();
    }

    private void maybeConnect() {
        synchronized (this) {
            if (iceState != IceConnectionState.NEW || remoteDescription == null || remoteCandidates.isEmpty()) {
                return;
            }
            // Jumps from NEW straight to CONNECTED without the connectivity checks that the real
            // engine runs first.
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private boolean hasLocal(Class<? extends MediaStreamTrack> kind) {
        for (MediaStreamTrack t : localTracks) {
            if (kind.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    // One host candidate on a UDP port bound on loopback, for the first m-section.
    private IceCandidate gatherHostCandidate() {
        if (socket != null || iceState == IceConnectionState.CLOSED) {
            return null;
        }
        try {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (SocketException e) {
            return null;
        }
        List<String[]> sections = parse(localDescription.description);
        String mid = sections.isEmpty() ? "0" : sections.get(0)[1];
        return new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 "
                + socket.getLocalAddress().getHostAddress() + " " + socket.getLocalPort()
                + " typ host generation 0 ufrag " + ufrag);
    }

    private String buildSdp(List<String[]> sections) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- ")
                .append(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000L))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String[] s : sections) {
            sb.append(' ').append(s[1]);
        }
        sb.append("\r\n");
        for (String[] s : sections) {
            sb.append(s[0]).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(s[1])
                    .append("\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(icePwd)
                    .append("\r\na=setup:").append(localDescription == null && remoteDescription == null ? "actpass" : "active")
                    .append("\r\n");
            if (!s[2].isEmpty()) {
                sb.append("a=").append(s[2]).append("\r\n");
            }
            for (int i = 3; i < s.length; i++) {
                sb.append(s[i]).append("\r\n");
            }
        }
        return sb.toString();
    }

    // Each m-section as {m-line, mid, direction, rtpmap/fmtp lines...}.
    private static List<String[]> parse(String sdp) {
        List<String[]> sections = new ArrayList<>();
        List<String> cur = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (cur != null) {
                    sections.add(cur.toArray(new String[0]));
                }
                cur = new ArrayList<>();
                cur.add(line);
                cur.add(String.valueOf(sections.size()));
                cur.add("sendrecv");
            } else if (cur != null) {
                if (line.startsWith("a=mid:")) {
                    cur.set(1, line.substring(6));
                } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                        || line.equals("a=recvonly") || line.equals("a=inactive")) {
                    cur.set(2, line.substring(2));
                } else if (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")) {
                    cur.add(line);
                }
            }
        }
        if (cur != null) {
            sections.add(cur.toArray(new String[0]));
        }
        return sections;
    }
}
