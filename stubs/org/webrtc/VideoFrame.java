// Stand-in for org.webrtc.VideoFrame of the native WebRTC library: a frame is a buffer of a given
// size. The stand-in engine decodes no video, so no frames are produced here.
package org.webrtc;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();
    }

    private final Buffer buffer;

    public VideoFrame(Buffer buffer) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }
}
