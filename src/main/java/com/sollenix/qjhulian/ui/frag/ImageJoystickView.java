package com.sollenix.qjhulian.ui.frag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.SocketClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片摇杆（car_type 3/4/5）。joystickId 1 = 左摇杆，上下控制油门（fd#/bk#，松手 sp）；
 * 2 = 右摇杆，左右控制转向（lt#/rt#，松手 md）。指令格式同 JoystickView："+F+<topic>+<cmd>-"，
 * 经 SocketClient 发出；取值范围同 JoystickView，来自 getVehicleControlSettings。
 * 同 JoystickView 每秒发心跳（左摇杆发 heart#<毫秒>），摇杆在中间时补发 sp / md。
 */
public class ImageJoystickView extends View {
    private static final String TAG = "ImageJoystickView";
    private final Bitmap baseBitmap, knobBitmap;
    private final JoystickHandler joystickHandler;
    private final int joystickId;
    private final String topic;
    private final SocketClient client;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private float centerX, centerY, baseRadius, knobRadius, knobX, knobY;
    private int throttleMax = 2000, throttleMin = 1000, throttleMid = 1500;
    private int directionMax = 2000, directionMin = 1000, directionMid = 1500;
    private int lastValue = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (joystickId == 1) {
                client.sendMessage("+F+" + topic + "+heart#" + System.currentTimeMillis() + "-");
            }
            if (lastValue == -1) {
                client.sendMessage("+F+" + topic + "+" + (joystickId == 1 ? "sp" : "md") + "-");
            }
            handler.postDelayed(this, 1000);
        }
    };

    public ImageJoystickView(Context context, AttributeSet attrs, int baseResId, int knobResId,
                             JoystickHandler joystickHandler, int joystickId, String topic) {
        super(context, attrs);
        this.baseBitmap = BitmapFactory.decodeResource(getResources(), baseResId);
        this.knobBitmap = BitmapFactory.decodeResource(getResources(), knobResId);
        this.joystickHandler = joystickHandler;
        this.joystickId = joystickId;
        this.topic = topic;
        client = SocketClient.getInstance();
        loadLimits();
    }

    // 反向标志为 true 时交换最大/最小值（同 JoystickView）
    private void loadLimits() {
        Map<String, String> params = new HashMap<>();
        params.put("topic", topic);
        new ApiService(getContext()).postRequest("user/car/getVehicleControlSettings.php", params, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (!json.getBoolean("success")) {
                    Log.e(TAG, json.optString("message"));
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                boolean throttle = data.getBoolean("throttle");
                boolean direction = data.getBoolean("direction");
                throttleMax = data.getInt(throttle ? "throttle_min" : "throttle_max");
                throttleMin = data.getInt(throttle ? "throttle_max" : "throttle_min");
                throttleMid = data.getInt("throttle_mid");
                directionMax = data.getInt(direction ? "direction_min" : "direction_max");
                directionMin = data.getInt(direction ? "direction_max" : "direction_min");
                directionMid = data.getInt("direction_mid");
            } catch (JSONException e) {
                Log.e(TAG, "解析错误", e);
            }
        }, error -> Log.e(TAG, "请求失败: " + error));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.post(heartbeat);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(heartbeat);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        baseRadius = Math.min(w, h) / 2f;
        knobRadius = baseRadius * 0.4f;
        knobX = centerX;
        knobY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (baseBitmap != null) {
            rect.set(centerX - baseRadius, centerY - baseRadius, centerX + baseRadius, centerY + baseRadius);
            canvas.drawBitmap(baseBitmap, null, rect, paint);
        }
        if (knobBitmap != null) {
            rect.set(knobX - knobRadius, knobY - knobRadius, knobX + knobRadius, knobY + knobRadius);
            canvas.drawBitmap(knobBitmap, null, rect, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float range = baseRadius - knobRadius;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float offset;
                if (joystickId == 1) {
                    offset = Math.max(-range, Math.min(range, event.getY() - centerY));
                    knobY = centerY + offset;
                } else {
                    offset = Math.max(-range, Math.min(range, event.getX() - centerX));
                    knobX = centerX + offset;
                }
                if (offset != 0f && range > 0f) {
                    sendPosition(offset / range);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                knobX = centerX;
                knobY = centerY;
                lastValue = -1;
                send(joystickId == 1 ? "sp" : "md", joystickId == 1 ? throttleMid : directionMid);
                break;
        }
        invalidate();
        return true;
    }

    // ratio: -1..1，左摇杆向上为负
    private void sendPosition(float ratio) {
        int value, end1, end2;
        String cmd;
        if (joystickId == 1) {
            float up = -ratio; // 向上推：中间值→最大值；向下：中间值→最小值
            value = Math.round(up >= 0 ? throttleMid + up * (throttleMax - throttleMid)
                    : throttleMid + up * (throttleMid - throttleMin));
            cmd = (value > throttleMid ? "fd#" : "bk#") + value;
            end1 = throttleMax;
            end2 = throttleMin;
            joystickHandler.onJoystickMoved(0f, up, joystickId, cmd);
        } else {
            // 右推：中间值→direction_max；左推：中间值→direction_min；大于中间值发 lt#
            value = Math.round(ratio >= 0 ? directionMid + ratio * (directionMax - directionMid)
                    : directionMid + ratio * (directionMid - directionMin));
            cmd = (value > directionMid ? "lt#" : "rt#") + value;
            end1 = directionMax;
            end2 = directionMin;
            joystickHandler.onJoystickMoved(ratio, 0f, joystickId, cmd);
        }
        // 变化超过 8 或到达端点才发送
        if (value == lastValue || (Math.abs(value - lastValue) <= 8 && value != end1 && value != end2)) {
            return;
        }
        lastValue = value;
        send(cmd, value);
    }

    private void send(String cmd, int value) {
        client.sendMessage("+F+" + topic + "+" + cmd + "-");
        joystickHandler.onCommandIssued(value, cmd);
    }
}
