// Stand-in for the XM camera SDK's com.manager.device.DeviceManager (FunSDK). There is no XM
// device or SDK here: every login reports failure, and a monitor player is a plain stand-in that
// shows nothing.
package com.manager.device;

import android.view.ViewGroup;

import com.manager.device.media.monitor.MonitorManager;

public class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();

    public interface OnDevManagerListener {
        void onSuccess(String devId, int taskCode, Object result);

        void onFailed(String devId, int taskCode, String result, int errorId);
    }

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public void loginDev(String devId, OnDevManagerListener listener) {
        listener.onFailed(devId, 0, "XM FunSDK is not available", -1);
    }

    public MonitorManager createMonitorPlayer(ViewGroup container, String devId) {
        return new MonitorManager(devId);
    }
}
