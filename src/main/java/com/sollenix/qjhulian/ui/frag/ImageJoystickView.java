/*
 * Picks the axis from joystickId before the base view is built, 1 giving VERTICAL and any other id
 * HORIZONTAL; attrs and joystickHandler are not passed on.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 图片摇杆（car_type 3/4/5）：JoystickView 的单轴摇杆。joystickId 1 = 左摇杆，上下控制油门；
 * 2 = 右摇杆，左右控制转向；topic 即 JoystickView 的序列号。
 */
public class ImageJoystickView extends JoystickView {
    public ImageJoystickView(Context context, AttributeSet attrs, int baseResId, int knobResId,
                             JoystickHandler joystickHandler, int joystickId, String topic) {
        super(context, joystickId == 1 ? Direction.VERTICAL : Direction.HORIZONTAL, baseResId, knobResId);
        setSerialNumber(topic);
    }
}
