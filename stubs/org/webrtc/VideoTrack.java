// Stand-in for org.webrtc.VideoTrack of the native WebRTC library: a remote video track. The
// stand-in engine decodes no video, so no frame ever reaches a sink added to it.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack() {
    }

    public void addSink(VideoSink sink) {
    }
}
