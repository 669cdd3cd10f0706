// Stand-in for the XM camera SDK's com.manager.device.media.monitor.MonitorManager (FunSDK). It
// keeps the device, the stream type and the play state it is given; with no XM device, no
// picture or sound plays.
package com.manager.device.media.monitor;

public class MonitorManager {
    private final String devId;
    private int streamType = 0;
    private boolean playing = false;

    public MonitorManager(String devId) {
        this.devId = devId;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setVideoFullScreen(boolean fullScreen) {
    }

    public void setRealTimeEnable(boolean enable) {
    }

    public void startMonitor() {
        playing = true;
    }

    public void stopPlay() {
        playing = false;
    }

    public void destroyPlay() {
        playing = false;
    }

    public void stopTalkByDoubleDirection() {
    }
}
