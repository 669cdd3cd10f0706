package com.sollenix.qjhulian.ui.frag;

import android.util.Log;

/**
 * 两个 ImageJoystickView 共用的回调：记录摇杆位置和已发出的指令。
 */
public class JoystickHandler implements JoystickListener {
    private static final String TAG = "JoystickHandler";

    @Override
    public void onCommandIssued(int throttleValue, String commandType) {
        Log.d(TAG, "指令: " + commandType + " 值: " + throttleValue);
    }

    @Override
    public void onJoystickMoved(float directionX, float directionY, int forwardMode, String commandode) {
        Log.d(TAG, "摇杆" + forwardMode + " x=" + directionX + " y=" + directionY + " " + commandode);
    }
}
