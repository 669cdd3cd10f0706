// Stand-in for org.webrtc.RendererCommon of the native WebRTC library: the renderer types that the
// app names.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }
}
