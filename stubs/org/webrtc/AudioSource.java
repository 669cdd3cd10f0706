// Stand-in for org.webrtc.AudioSource of the native WebRTC library (the microphone source).
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
