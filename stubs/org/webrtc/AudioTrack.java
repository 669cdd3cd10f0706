// Stand-in for org.webrtc.AudioTrack of the native WebRTC library.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
    }
}
