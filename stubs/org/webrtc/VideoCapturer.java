// Stand-in for org.webrtc.VideoCapturer of the native WebRTC library.
package org.webrtc;

public interface VideoCapturer {
}
