// Stand-in for org.webrtc.CameraVideoCapturer of the native WebRTC library.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
