// Stand-in for the XM camera SDK's com.manager.device.media.monitor.MonitorManager (FunSDK). It
// keeps the settings and the play state it is given; with no XM device, no picture or sound plays.
package com.manager.device.media.monitor;

import android.view.ViewGroup;

public class MonitorManager {
    private final ViewGroup container;
    private final String devId;
    private int streamType = 0;
    private boolean fullScreen = true;
    private boolean realTime = false;
    private boolean playing = false;
    private boolean destroyed = false;

    public MonitorManager(ViewGroup container, String devId) {
        this.container = container;
        this.devId = devId;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setVideoFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setRealTimeEnable(boolean enable) {
        this.realTime = enable;
    }

    public void startMonitor() {
        playing = !destroyed;
    }

    public void stopPlay() {
        playing = false;
    }

    public void destroyPlay() {
        playing = false;
        destroyed = true;
    }

    public void stopTalkByDoubleDirection() {
    }
}
