/*
 * Declares callbacks for an issued throttle command and for joystick direction and mode.
 */
package com.sollenix.qjhulian.ui.frag;

public interface JoystickListener {
    void onCommandIssued(int throttleValue, String commandType); // 发送指令

    void onJoystickMoved(float directionX, float directionY, int forwardMode, String commandode); // 传递左右和前进后退的值
}
