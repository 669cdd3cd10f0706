// Stand-in for org.webrtc.StatsObserver (legacy stats API) of the native WebRTC library.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
