/*
 * Drives one WebRTC connection for a signalling caller. The expected order is
 * createPeerConnectionFactory, createPeerConnection, then createOffer or createAnswer and
 * setRemoteDescription, with candidates exchanged through addRemoteIceCandidate and
 * onIceCandidate. Each step is queued in call order, so the factory task runs before the
 * connection task whenever the calls come in that order. The connection, the tracks and isError
 * are read and written only inside queued tasks, with observer callbacks re-queued too. The first
 * error latches isError and stops later SDP and ICE work, and close disposes the connection and
 * shuts the queue.
 */
package com.sollenix.qjhulian.ui.wsvideo;

import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * AppRTC 风格的 PeerConnection 封装：视频只接收（画到 remote sink），音频双向（麦克风发送、对端声音播放）。
 * 所有 PeerConnection 操作都在一个单线程 executor 上执行，事件也从该线程回调。
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";

    // 只有数据通道开关由调用方传入，本客户端不建数据通道，参数无人读取
    public static class DataChannelParameters {
        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
        }
    }

    // 调用方只读取 videoCallEnabled 与 videoMaxBitrate
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoMaxBitrate;

        /**
         * The two overloads differ only by enableRecord; both keep just the two public fields and
         * discard every other argument.
         */
        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, boolean useCamera2,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile, boolean useOpenSLES,
                boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoMaxBitrate = videoMaxBitrate;
        }

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, boolean useCamera2,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile, boolean useOpenSLES,
                boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog, boolean enableRecord,
                DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.videoMaxBitrate = videoMaxBitrate;
        }
    }

    // 信令参数：ICE 服务器在收到 _create 后由调用方填入
    public static class SignalingParameters {
        /**
         * createPeerConnection reads this list reference when it is called, so it must be filled
         * before that call; clientId is not stored.
         */
        public List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, String clientId,
                                   SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    /**
     * Of these, this class raises the local description, ICE candidate, ICE and connection state,
     * stats, error and closed events; the candidate-removal, data-channel and capture methods are
     * never called from here.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(final SessionDescription sdp);

        void onIceCandidate(final IceCandidate candidate);

        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(final StatsReport[] reports);

        void onPeerConnectionError(final String description);

        void onDataChennelState(int dataChennelId, String dataChennelLabel);

        void onDataChennelRecvRaw(int dataChennelId, byte[] buffer);

        void onDataChennelRecvText(int dataChennelId, String buffer);

        void onPeerConnectionCapture(ByteBuffer nv21, int width, int height);
    }

    private final PeerConnectionEvents events;
    /**
     * One thread runs tasks one at a time in submission order, which keeps the fields below
     * consistent without locks.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PCObserver pcObserver = new PCObserver();
    private final LocalSdpObserver localSdpObserver = new LocalSdpObserver();
    private final RemoteSdpObserver remoteSdpObserver = new RemoteSdpObserver();

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private VideoSink remoteSink;
    private AudioTrack localAudioTrack;
    private AudioTrack remoteAudioTrack;
    private VideoTrack remoteVideoTrack;
    private SessionDescription localSdp;
    private Timer statsTimer;
    /**
     * Set once by reportError and never reset; after it, every whenOpen task is skipped.
     */
    private boolean isError = false;
    /**
     * Both audio switches are remembered so tracks created later pick up the latest setting.
     */
    private boolean enableAudio = true;   // 发送麦克风
    private boolean enableSpeaker = true; // 播放对端声音

    /**
     * Only events is kept; appContext, eglBase and the parameters are ignored.
     */
    public PeerConnectionClient(Context appContext, EglBase eglBase,
                                PeerConnectionParameters peerConnectionParameters, PeerConnectionEvents events) {
        this.events = events;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        // The factory exists only once this queued task has run; tasks queued after it can rely on
        // it.
        post(() -> factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory());
    }

    // 视频只接收：localRender 与 videoCapturer 不使用
    public void createPeerConnection(VideoSink localRender, VideoSink remoteSink, VideoCapturer videoCapturer,
                                     SignalingParameters signalingParameters) {
        // remoteSink is stored at once on the calling thread and used later on the executor when
        // remote tracks are attached.
        this.remoteSink = remoteSink;
        final List<PeerConnection.IceServer> iceServers = signalingParameters.iceServers;
        post(() -> {
            // A missing factory or an earlier error builds nothing, so peerConnection stays null
            // and every whenOpen task becomes a no-op; the error is reported unless one is already
            // latched.
            if (factory == null || isError) {
                reportError("PeerConnectionFactory is not created");
                return;
            }
            peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), pcObserver);
            // The microphone track starts in the current enableAudio state, so a
            // setAudioEnabled(false) queued earlier still mutes it.
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, factory.createAudioSource(new MediaConstraints()));
            localAudioTrack.setEnabled(enableAudio);
            peerConnection.addTrack(localAudioTrack, Collections.singletonList("ARDAMS"));
            Log.d(TAG, "Peer connection created, ice servers: " + iceServers.size());
        });
    }

    /**
     * Success continues in LocalSdpObserver, which sets the offer as the local description and
     * then reports it.
     */
    public void createOffer() {
        whenOpen(() -> peerConnection.createOffer(localSdpObserver, new MediaConstraints()));
    }

    public void createAnswer() {
        whenOpen(() -> peerConnection.createAnswer(localSdpObserver, new MediaConstraints()));
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        whenOpen(() -> peerConnection.setRemoteDescription(remoteSdpObserver, sdp));
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        // Dropped silently while there is no connection or an error is latched, so candidates must
        // be passed only after createPeerConnection has been called.
        whenOpen(() -> peerConnection.addIceCandidate(candidate));
    }

    // 本端不发送视频，没有可限速的视频发送端
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        Log.w(TAG, "No local video sender, max bitrate " + maxBitrateKbps + " not applied");
    }

    /**
     * Any running timer is cancelled first, so repeated calls never stack timers and enable false
     * only stops them. The daemon timer fires at once and then every periodMs, which must be
     * positive when enabling or Timer.schedule throws IllegalArgumentException; each tick queues a
     * getStats call that is skipped while there is no connection or an error.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            statsTimer = new Timer(true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    whenOpen(() -> peerConnection.getStats(events::onPeerConnectionStatsReady, null));
                }
            }, 0, periodMs);
        }
    }

    // 麦克风发送开关
    public void setAudioEnabled(final boolean enable) {
        // The flag is stored even with no track yet; createPeerConnection applies it when the
        // track is made.
        post(() -> {
            enableAudio = enable;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enableAudio);
            }
        });
    }

    // 对端声音播放开关
    public void setAudioSpeakEnabled(final boolean enable) {
        // Likewise for the remote audio track, which exists only once attachRemoteTracks has found
        // one.
        post(() -> {
            enableSpeaker = enable;
            if (remoteAudioTrack != null) {
                remoteAudioTrack.setEnabled(enableSpeaker);
            }
        });
    }

    // 本应用从不开启录制
    public boolean isRecording() {
        return false;
    }

    public void stopRecord() {
    }

    /**
     * Stats stop first, on the calling thread, so no getStats work is queued during shutdown.
     * shutdown() lets already queued tasks, the dispose task among them, finish and rejects
     * everything posted later, so later observer events are dropped with a log line;
     * onPeerConnectionClosed fires even if no connection was ever made.
     */
    public void close() {
        enableStatsEvents(false, 0);
        post(() -> {
            if (peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
            Log.d(TAG, "Closing peer connection done.");
            events.onPeerConnectionClosed();
        });
        executor.shutdown();
    }

    /**
     * After close, execute throws RejectedExecutionException; the task is dropped with a warning
     * and the caller does not crash.
     */
    private void post(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w(TAG, "Peer connection client is closed");
        }
    }

    // 连接已建立且没有出错时才执行
    private void whenOpen(Runnable task) {
        // The check happens when the task runs, not when it is queued: createOffer called right
        // after createPeerConnection works because the connection task is ahead of it.
        post(() -> {
            if (peerConnection != null && !isError) {
                task.run();
            }
        });
    }

    private void reportError(final String errorMessage) {
        // Logged at once on whatever thread calls, but the latch and callback run on the executor,
        // so only the first error reaches onPeerConnectionError and later ones reach only the log.
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        post(() -> {
            if (!isError) {
                isError = true;
                events.onPeerConnectionError(errorMessage);
            }
        });
    }

    // 远端描述设置后，把对端视频接到 remote sink，对端声音按开关设置
    private void attachRemoteTracks() {
        if (peerConnection == null) {
            return;
        }
        // Only the first video and first audio receiver are taken; the null checks keep a second
        // remote description from adding the sink twice.
        for (RtpReceiver receiver : peerConnection.getReceivers()) {
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack && remoteVideoTrack == null) {
                remoteVideoTrack = (VideoTrack) track;
                remoteVideoTrack.addSink(remoteSink);
            } else if (track instanceof AudioTrack && remoteAudioTrack == null) {
                remoteAudioTrack = (AudioTrack) track;
                remoteAudioTrack.setEnabled(enableSpeaker);
            }
        }
    }

    /**
     * Each callback is re-posted before touching anything, keeping its work in order with the
     * other queued tasks. ICE FAILED and DTLS FAILED both latch the error; other states, such as
     * COMPLETED or CLOSED, are only logged and raise no event.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            post(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            post(() -> {
                Log.d(TAG, "IceConnectionState: " + newState);
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    reportError("ICE connection failed.");
                }
            });
        }

        @Override
        public void onConnectionChange(final PeerConnection.PeerConnectionState newState) {
            post(() -> {
                Log.d(TAG, "PeerConnectionState: " + newState);
                if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                    events.onConnected();
                } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    events.onDisconnected();
                } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                    reportError("DTLS connection failed.");
                }
            });
        }
    }

    // offer/answer 创建成功后设为本地描述，设置成功再上报
    private class LocalSdpObserver extends FailureReportingSdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // Kept before setting it so onSetSuccess, which gets no argument, can report the same
            // description; this one observer receives both steps.
            whenOpen(() -> {
                localSdp = sdp;
                peerConnection.setLocalDescription(localSdpObserver, sdp);
            });
        }

        @Override
        public void onSetSuccess() {
            whenOpen(() -> events.onLocalDescription(localSdp));
        }
    }

    private class RemoteSdpObserver extends FailureReportingSdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            // Goes through post rather than whenOpen, so attachRemoteTracks checks only for a
            // connection, not for a latched error.
            post(PeerConnectionClient.this::attachRemoteTracks);
        }
    }

    /**
     * Create and set failures from both observers feed the single error latch, so the first
     * failure ends further SDP work.
     */
    private abstract class FailureReportingSdpObserver implements SdpObserver {
        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
