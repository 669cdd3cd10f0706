// Stand-in for org.webrtc.MediaConstraints of the native WebRTC library. The app sets no
// constraints.
package org.webrtc;

public class MediaConstraints {
}
