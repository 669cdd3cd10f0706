// Stand-in for org.webrtc.EglBase of the native WebRTC library. Nothing here renders with EGL; the
// object only carries a context handle that SurfaceViewRenderer.init accepts.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
