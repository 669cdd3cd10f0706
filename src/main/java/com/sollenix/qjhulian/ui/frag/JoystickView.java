/*
 * Draws an on-screen joystick and turns touches into text commands sent through the shared
 * SocketClient. onTouchEvent moves the hat and calls sendMoveMessage for each axis that
 * movementDirection allows; that method maps the offset to a throttle or steering value and queues
 * a command, and a release queues sp and md resets. A background thread drains the queue in order
 * and wraps each entry as +F+<serial>+<entry>-. A Handler loop sends a heartbeat each second, plus
 * md and sp while their PreferenceManager flags are set. setSerialNumber supplies that serial and
 * loads the calibration ranges.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.SocketClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class JoystickView extends View {
    /**
     * Used only for fallback drawing: paintBase for the arrows when there is no base drawable, and
     * paintHat for the circle when there is no hat drawable. initView replaces both.
     */
    private Paint paintBase, paintHat;
    /**
     * Set to the middle of the view in onSizeChanged; every touch offset is measured from this
     * point.
     */
    private float baseCenterX, baseCenterY;
    /**
     * This is 90 dp in pixels, set by initView. It caps the drawn hat travel and clamps each axis
     * offset before mapping.
     */
    private float baseRadius;
    /**
     * car_category comes from the settings response. A value of 1 selects the brake and reverse
     * handling in sendMoveMessage; any other value uses the plain fd/bk mapping.
     */
    private int car_id, car_category;
    /**
     * Current hat position for drawing; it returns to the base center on release.
     */
    private float hatCenterX, hatCenterY;
    private Drawable baseDrawable, hatDrawable;
    /**
     * initView sets 20 dp, but onSizeChanged overwrites it with 25 dp on layout.
     */
    private float hatRadius;
    private SocketClient client;
    /**
     * isBraking and firstBrakeDone hold the category 1 brake state. The first pull below the mid
     * sets isBraking, a release turns it into firstBrakeDone, and a push at or above the mid
     * clears both.
     */
    private boolean isBraking = false;
    private boolean isReversing = false;
    private boolean firstBrakeDone = false;
    private String serial_number;
    private float deadZoneRadius = 20;
    private AtomicBoolean is_sp = new AtomicBoolean(true); // 初始值为 true
    private AtomicBoolean is_md = new AtomicBoolean(true); // 初始值为 true
    /**
     * Filled on the UI thread by sendMoveMessage and sendResetMessage and drained by the sender
     * thread, hence a concurrent queue. Entries go out in the order they were offered.
     */
    private ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * Null between onDetachedFromWindow and the next onAttachedToWindow.
     */
    private Thread messageSender;
    /**
     * Updated only by the throttle path, where it drives the 10-second resend.
     */
    private long lastSendTime = 0;
    /**
     * With the default 1000..2000 ranges, starting at -1 makes the first mapped value on each axis
     * count as a change.
     */
    private int lastSentThrottleValue = -1;
    private int lastSentDirectionValue = -1;
    /**
     * Output limits, defaulting to 1000..2000. The settings response may swap them so that min is
     * above max, which flips the mapping direction. throttleValue_max is also reloaded from
     * preferences on each vertical move.
     */
    private int throttleValue_min = 1000;
    private int throttleValue_max = 2000;
    private int directionValue_max = 2000;
    private int directionValue_min = 1000;

    /**
     * Values for a centred stick; throttle_mid and direction_mid from the settings response
     * replace them.
     */
    private int on_throttleValue = 1500;
    private int on_directionValue = 1500;
    private int lastDirectionValue = 1500;
    /**
     * Comes from the settings response; a value of 1 stops the heartbeat.
     */
    private int driver_type = 0;

    private ApiService apiService;


    public JoystickView(Context context, Direction movementDirection, int baseResourceId, int hatResourceId) {
        super(context);
        this.movementDirection = movementDirection;
        paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHat = new Paint(Paint.ANTI_ALIAS_FLAG);
        apiService = new ApiService(getContext());
        // All views share this client, and each view also starts its own sender thread below.
        client = SocketClient.getInstance();
        // The SocketClient is the shared instance, but startMessageSender starts a new thread for
        // each view, stopped when the view is detached.
        client.ensureConnected();

        // 加载 base 和 hat 资源
        baseDrawable = ContextCompat.getDrawable(context, baseResourceId);
        // Either drawable may be null; onDraw then draws arrows or a plain circle instead.
        hatDrawable = ContextCompat.getDrawable(context, hatResourceId);

        initView();
        startMessageSender();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The sender started by the constructor runs until a detach stops it; a later attach starts
        // a new one.
        if (messageSender == null) {
            startMessageSender();
        }
        // The heartbeat is posted only when PreferenceManager reports that none is posted. Setting
        // the flag first keeps a repeated attach from posting it twice. Setting both reset flags
        // makes the first beats repeat md and sp.
        if (!PreferenceManager.isRunnablePosted(getContext())) {
            PreferenceManager.setRunnablePosted(getContext(), true);
            PreferenceManager.setis_md(getContext(), true);
            PreferenceManager.setis_sp(getContext(), true);
            handler.post(heartbeatRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the heartbeat and clears the posted flag, so the next attach posts it again.
        handler.removeCallbacks(heartbeatRunnable);
        PreferenceManager.setRunnablePosted(getContext(), false);
        // The interrupt ends the sender loop at its next check, including when it arrives during
        // the 1 ms sleep.
        messageSender.interrupt();
        // Nulling the field lets onAttachedToWindow start a fresh sender.
        messageSender = null;
    }

    //中间值获取
    private void getVehicleControlSettings(String topic) {
        // 准备请求参数
        Map<String, String> params = new HashMap<>();
        // The response sets the mids, limits, car_category and driver_type. A missing key throws
        // JSONException, which the catch below reports with a toast; fields assigned before the
        // failing key keep their new values.
        params.put("topic", topic);
        // 发送 POST 请求
        apiService.postRequest("user/car/getVehicleControlSettings.php", params,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean success = jsonResponse.getBoolean("success");

                        if (success) {
                            JSONObject data = jsonResponse.getJSONObject("data");
                            on_directionValue = data.getInt("direction_mid");
                            on_throttleValue = data.getInt("throttle_mid");
                            // When direction or throttle is true, that axis's limits are swapped.
                            // For example, throttle_min 1000 and throttle_max 2000 give
                            // throttleValue_max 1000, so a full forward push maps to 1000 and a
                            // full pull to 2000.
                            boolean direction = data.getBoolean("direction");
                            boolean throttle = data.getBoolean("throttle");
                            if (!throttle) {
                                throttleValue_max = data.getInt("throttle_max");
                                throttleValue_min = data.getInt("throttle_min");
                            } else {
                                throttleValue_max = data.getInt("throttle_min");
                                throttleValue_min = data.getInt("throttle_max");
                            }
                            if (!direction) {
                                directionValue_max = data.getInt("direction_max");
                                directionValue_min = data.getInt("direction_min");
                            } else {
                                directionValue_max = data.getInt("direction_min");
                                directionValue_min = data.getInt("direction_max");
                            }
                            car_category = data.getInt("car_category");
                            driver_type = data.getInt("driver_type");
                            // driver_type 1 cancels the heartbeat and clears its posted flag; a
                            // later attach posts it again.
                            if (driver_type == 1) {
                                handler.removeCallbacks(heartbeatRunnable);
                                PreferenceManager.setRunnablePosted(getContext(), false);
                                Log.e("driver_type: ", String.valueOf(driver_type));
                            }
                            SharedPreferences prefs = getContext().getSharedPreferences("VehicleSettings", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Only the throttle maximum is persisted, after any swap above.
                            // sendMoveMessage reads it back in place of the field.
                            editor.putInt("throttleValue_max", throttleValue_max);
                            editor.apply();
                            Log.d("throttleValue_max", String.valueOf(throttleValue_max));
                        } else {
                            // When success is false, only the server message is shown and all
                            // calibration fields keep their previous values.
                            String errorMessage = jsonResponse.getString("message");
                            // 在这里处理错误消息，可以通过 Toast 提示用户
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // 在这里处理 JSON 解析错误，可以通过 Toast 提示用户
                        Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
                        Log.d("showBillingRuleDialog: ", response);
                    }
                },
                error -> {
                    // 错误响应处理
                    Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Returns the persisted maximum, or 1900 before any settings response has stored one. Since
     * sendMoveMessage assigns this to throttleValue_max, a full forward push then yields 1900
     * rather than the field's 2000 default.
     */
    private int getThrottleValueMaxFromPref() {
        SharedPreferences prefs = getContext().getSharedPreferences("VehicleSettings", Context.MODE_PRIVATE);
        return prefs.getInt("throttleValue_max", 1900); // 默认值为 1900
    }

    /**
     * Each loop polls one entry, sends it with the serial read at send time, then sleeps 1 ms.
     * Entries therefore go out one by one, in order.
     */
    private void startMessageSender() {
        messageSender = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                String message = messageQueue.poll(); // 从队列中获取消息
                if (message != null) {
                    String topic = this.serial_number; // 获取主题
                    client.sendMessage("+F+" + topic + "+" + message + "-"); // 发送消息
                    Log.d("JoystickViewc", "+F+" + topic + "+" + message + "-");
                }

                // 处理完消息后休眠一段时间，避免 CPU 占用过高
                try {
                    // With this sleep, roughly a thousand entries per second at most leave the
                    // queue, and an empty queue costs one poll per millisecond.
                    Thread.sleep(1); // 每次循环后休眠 1 毫秒
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag when it throws, so the flag is set again
                    // here for the while condition to end the loop.
                    Thread.currentThread().interrupt(); // 如果线程被中断，退出循环
                }
            }
        });
        messageSender.start();
    }

    public void setSerialNumber(String sn) {
        this.serial_number = sn;
        Log.d("setSerialNumber: ", sn);
        // Until the settings response is handled, moves use the default mids and limits.
        getVehicleControlSettings(this.serial_number);
    }


    /**
     * The no-argument constructor binds to the Looper of the thread that creates the view, so the
     * heartbeat runs on that thread.
     */
    private Handler handler = new Handler();

    // 每秒发送心跳，并在摇杆回正时补发 md / sp
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Each beat sends +F+<serial>+heart#<millis>-, then a separate md and sp command while
            // their flags are set, so an axis left at rest keeps being reset every second.
            long timestamp = System.currentTimeMillis();
            String topic = serial_number;
            client.sendMessage("+F+" + topic + "+heart#" + timestamp + "-");
            // The suffixes feed only the log line below.
            String mdSuffix = "";
            String spSuffix = "";
            // is_md is cleared by the steering branch of sendMoveMessage and set again by
            // sendResetMessage(true). is_sp is cleared by the throttle branch and set again by
            // sendResetMessage(false).
            boolean sendMd = PreferenceManager.getis_md(getContext());
            if (sendMd) {
                client.sendMessage("+F+" + topic + "+md-");
                mdSuffix = "+md-";
            }
            boolean sendSp = PreferenceManager.getis_sp(getContext());
            if (sendSp) {
                client.sendMessage("+F+" + topic + "+sp-");
                spSuffix = "+sp-";
            }
            Log.d("runssssssssssssssss: ", "+F+" + topic + "+heart#" + timestamp + "-"+mdSuffix+spSuffix);

            // Reposting itself keeps the one-second loop running until removeCallbacks is called
            // with this runnable.
            handler.postDelayed(this, 1000);

        }
    };

    /**
     * Selects which axes move the hat and send commands, and which arrows are drawn when there is
     * no base drawable.
     */
    public enum Direction {
        VERTICAL,
        HORIZONTAL,
        BOTH
    }

    /**
     * Field initializers, including this default, handler and heartbeatRunnable, run before the
     * constructor body, so the constructor's assignment replaces BOTH.
     */
    private Direction movementDirection = Direction.BOTH;

    /**
     * Draws two outward triangles at the ends of one axis, with their tips on the base circle;
     * each is baseRadius/3 deep and 2·baseRadius/3 wide. With baseRadius 270, the left tip sits
     * 270 px left of center and its base 180 px left, spanning 90 px up and down.
     */
    private void drawArrow(Canvas canvas, Paint paint, boolean isHorizontal) {
        float arrowSize = baseRadius / 3;
        float gap = baseRadius / 3;
        Path arrowPath = new Path();
        if (isHorizontal) {
            arrowPath.moveTo(baseCenterX - baseRadius, baseCenterY);
            arrowPath.lineTo(baseCenterX - baseRadius + arrowSize, baseCenterY - gap);
            arrowPath.lineTo(baseCenterX - baseRadius + arrowSize, baseCenterY + gap);
            arrowPath.close();
            canvas.drawPath(arrowPath, paint);
            arrowPath.reset();
            arrowPath.moveTo(baseCenterX + baseRadius, baseCenterY);
            arrowPath.lineTo(baseCenterX + baseRadius - arrowSize, baseCenterY - gap);
            arrowPath.lineTo(baseCenterX + baseRadius - arrowSize, baseCenterY + gap);
            arrowPath.close();
            canvas.drawPath(arrowPath, paint);
        } else {
            arrowPath.moveTo(baseCenterX, baseCenterY - baseRadius);
            arrowPath.lineTo(baseCenterX - gap, baseCenterY - baseRadius + arrowSize);
            arrowPath.lineTo(baseCenterX + gap, baseCenterY - baseRadius + arrowSize);
            arrowPath.close();
            canvas.drawPath(arrowPath, paint);
            arrowPath.reset();
            arrowPath.moveTo(baseCenterX, baseCenterY + baseRadius);
            arrowPath.lineTo(baseCenterX - gap, baseCenterY + baseRadius - arrowSize);
            arrowPath.lineTo(baseCenterX + gap, baseCenterY + baseRadius - arrowSize);
            arrowPath.close();
            canvas.drawPath(arrowPath, paint);
        }
    }

    private void initView() {
        float density = getResources().getDisplayMetrics().density;
        paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBase.setColor(Color.argb(128, 200, 200, 200));
        paintHat = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHat.setColor(Color.argb(158, 200, 200, 200));
        // The int cast drops fractions: with density 3 the radii are 270 and 60 px, and with
        // density 2.625 baseRadius is 236 px instead of 236.25.
        baseRadius = (int) (90 * density);
        hatRadius = (int) (20 * density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The base is centred in the view, and the hat returns there on every size change.
        baseCenterX = w / 2f;
        baseCenterY = h / 2f;
        hatCenterX = baseCenterX;
        hatCenterY = baseCenterY;
        if (baseDrawable != null) {
            int width = baseDrawable.getIntrinsicWidth();
            int height = baseDrawable.getIntrinsicHeight();
            float scaleX = w / (float) width;
            float scaleY = h / (float) height;
            float scale = Math.min(scaleX, scaleY);
            // The base drawable keeps its intrinsic size, centred. If the view is smaller, left or
            // top goes negative and the drawable extends past the edges.
            int left = (w - width) / 2;
            int top = (h - height) / 2;
            baseDrawable.setBounds(left, top, left + width, top + height);
        }
        // Overrides initView's 20 dp; with density 3 the hat radius becomes 75 px.
        hatRadius = 25 * getResources().getDisplayMetrics().density;
    }

    private void updateHatDrawableBounds() {
        if (hatDrawable == null) return;

        int hatDrawableWidth = hatDrawable.getIntrinsicWidth();
        int hatDrawableHeight = hatDrawable.getIntrinsicHeight();

        // 计算绘制的目标尺寸
        float scaleFactor = (2f * hatRadius) / Math.max(hatDrawableWidth, hatDrawableHeight);
        // The longer side is scaled to the hat diameter, keeping the aspect ratio. A 100×50
        // drawable with hatRadius 75 gets factor 1.5 and becomes 150×75.
        int scaledHatWidth = (int) (hatDrawableWidth * scaleFactor);
        int scaledHatHeight = (int) (hatDrawableHeight * scaleFactor);

        // 计算笑脸的最终位置，确保它居中
        int hatLeft = (int) (hatCenterX - scaledHatWidth / 2);
        // The halves use integer division, so an odd size puts its extra pixel on the right or
        // bottom.
        int hatTop = (int) (hatCenterY - scaledHatHeight / 2);
        hatDrawable.setBounds(hatLeft, hatTop, hatLeft + scaledHatWidth, hatTop + scaledHatHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制操纵杆基座
        if (baseDrawable != null) {
            // A base drawable replaces the arrows entirely.
            baseDrawable.draw(canvas);
        } else {
            switch (movementDirection) {
                case VERTICAL:
                    drawArrow(canvas, paintBase, false);
                    break;
                case HORIZONTAL:
                    drawArrow(canvas, paintBase, true);
                    break;
                case BOTH:
                    drawArrow(canvas, paintBase, true);
                    drawArrow(canvas, paintBase, false);
                    break;
            }
        }
        // 绘制笑脸操纵杆
        if (hatDrawable != null) {
            // Bounds are recomputed every frame because the hat follows the touch.
            updateHatDrawableBounds();
            hatDrawable.draw(canvas);
        } else {
            canvas.drawCircle(hatCenterX, hatCenterY, hatRadius, paintHat);
        }
    }

    /**
     * Every action is handled the same way: down and move update the hat and send moves, while up
     * and cancel also queue the resets.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return false; // 如果事件为null，不处理
        }

        float x = motionEvent.getX();
        float y = motionEvent.getY();
        // The unclipped offsets go to sendMoveMessage, which clamps each axis separately to a
        // square. Only the drawn hat is clipped to the circle.
        float xDistance = x - baseCenterX;
        float yDistance = y - baseCenterY;
        float distance = (float) Math.sqrt(Math.pow(xDistance, 2) + Math.pow(yDistance, 2));

        // Inside the base circle, the hat follows the finger on the allowed axes.
        if (distance <= baseRadius) {
            switch (movementDirection) {
                case VERTICAL:
                    hatCenterX = baseCenterX;
                    hatCenterY = y;
                    break;
                case HORIZONTAL:
                    hatCenterX = x;
                    hatCenterY = baseCenterY;
                    break;
                case BOTH:
                    hatCenterX = x;
                    hatCenterY = y;
                    break;
            }
        } else {
            // Outside the circle, the offset is scaled back to the rim. With center (500,500),
            // radius 270 and touch (500,1040), the distance is 540, the ratio 0.5 and the hat
            // (500,770); sendMoveMessage still receives yDistance 540 and clamps it to 270.
            float ratio = baseRadius / distance;
            float hatClippedX = baseCenterX + xDistance * ratio;
            float hatClippedY = baseCenterY + yDistance * ratio;
            switch (movementDirection) {
                case VERTICAL:
                    hatCenterX = baseCenterX;
                    hatCenterY = hatClippedY;
                    break;
                case HORIZONTAL:
                    hatCenterX = hatClippedX;
                    hatCenterY = baseCenterY;
                    break;
                case BOTH:
                    hatCenterX = hatClippedX;
                    hatCenterY = hatClippedY;
                    break;
            }
        }

        // With BOTH, each axis is handled in its own call and may queue its own entry.
        if (movementDirection == Direction.VERTICAL || movementDirection == Direction.BOTH) {
            sendMoveMessage(xDistance, yDistance, true); // 发送前进/后退信号
        }

        if (movementDirection == Direction.HORIZONTAL || movementDirection == Direction.BOTH) {
            sendMoveMessage(xDistance, yDistance, false); // 发送左右控制信号
        }

        // Move messages for the release position are queued first and handleTouchUp queues the
        // reset after them, so the reset is the last value sent for the gesture, also when the
        // gesture is cancelled.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            handleTouchUp();
        }

        invalidate();
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    private void handleTouchUp() {
        hatCenterX = baseCenterX;
        hatCenterY = baseCenterY;

        // sp is queued before md, and the throttle reset also turns an active brake into
        // firstBrakeDone.
        if (movementDirection == Direction.VERTICAL || movementDirection == Direction.BOTH) {
            sendResetMessage(false); // 复位前进/后退值
        }

        if (movementDirection == Direction.HORIZONTAL || movementDirection == Direction.BOTH) {
            sendResetMessage(true); // 复位左右控制值
        }
    }

    /**
     * Each call handles one axis and queues at most one entry: throttle as fd# or bk# with a
     * value, steering as lt# or rt# with a value.
     */
    private void sendMoveMessage(float xDistance, float yDistance, boolean isVertical) {
        StringBuilder messageBuilder = new StringBuilder();

        // 限制 yDistance 和 xDistance 的范围在 -baseRadius 到 baseRadius 之间
        yDistance = Math.max(-baseRadius, Math.min(baseRadius, yDistance)); // 限制 yDistance
        // Clamping to a square lets a diagonal outside the circle still reach full value on both
        // axes: with radius 270, offset (300,300) is treated as (270,270).
        xDistance = Math.max(-baseRadius, Math.min(baseRadius, xDistance)); // 限制 xDistance

        // 处理前进/后退信号
        if (isVertical) {
            // An offset of exactly zero sends nothing, leaving a centred axis to the reset and the
            // heartbeat.
            if (Math.abs(yDistance) > 0.0f) {
                // Reloaded on every vertical move, so the persisted value replaces whatever the
                // field held.
                throttleValue_max = getThrottleValueMaxFromPref();
                // From the first nonzero vertical offset until release, the heartbeat stops
                // repeating sp.
                if (PreferenceManager.getis_sp(getContext())) {
                    PreferenceManager.setis_sp(getContext(), false);
                }
                // Each branch maps its own half of the travel. With max 2000, mid 1500, min 1000
                // and radius 180: y = -180 gives 2000, y = -90 gives 1750, y near 0 about 1500,
                // y = 90 gives 1250, y = 180 gives 1000.
                int throttleValue = yDistance < 0
                        ? (int) mapValue(yDistance, -baseRadius, 0, throttleValue_max, on_throttleValue)
                        : (int) mapValue(yDistance, 0, baseRadius, on_throttleValue, throttleValue_min);
                long currentTime = System.currentTimeMillis();

                // Sends when the value moved more than 8 steps or reached an end value and differs
                // from the last one sent, or whenever more than 10 seconds passed since the last
                // throttle send, since && binds tighter than ||. With radius 180 px and a 500-step
                // half range, 8 steps is about 3 px of travel.
                if ((Math.abs(throttleValue - lastSentThrottleValue) > 8 || throttleValue == throttleValue_min || throttleValue == throttleValue_max)
                        && throttleValue != lastSentThrottleValue || currentTime - lastSendTime > 10000
                ) {
                    // For car_category 1, the first pull below the mid is a brake: remapped to
                    // mid..1250 and sent as bk#. After the stick has been let go (firstBrakeDone), a
                    // pull below the mid is reverse: bk# with the value. At or above the mid, the
                    // brake state is reset and fd# is sent.
                    if (car_category == 1) {
                        // 刹车处理逻辑
                        if (throttleValue < on_throttleValue) {
                            // On the first pull, y = 135 with radius 270 gives throttleValue 1250
                            // and brakeValue 1500 + 135·(-250)/270 = 1375, sent as bk#1375. While
                            // the stick stays below the mid, nothing more is appended, because
                            // isBraking blocks this branch and firstBrakeDone is still false.
                            if (!isBraking && !firstBrakeDone) {
                                int brakeValue = (int) mapValue(yDistance, 0, baseRadius, on_throttleValue, 1250);
                                messageBuilder.append("bk#").append(brakeValue);
                                isBraking = true;
                                Log.e("JoystickView", "刹车: " + 1000);
                            } else if (isBraking && yDistance == 0.0f) {
                                // 摇杆回正，完成第一次刹车
                                firstBrakeDone = true;
                                isBraking = false;
                                Log.e("JoystickView", "完成刹车");
                            }
                        } else {
                            // Going at or above the mid leaves reverse mode, so the next pull
                            // below the mid brakes again.
                            isBraking = false; // 重置刹车状态
                            firstBrakeDone = false;
                            messageBuilder.append("fd#").append(throttleValue);
                            Log.e("JoystickView", "前进: " + throttleValue);
                        }
                        // After a completed brake, every pull below the mid sends bk# with the
                        // plain mapped value, for example bk#1250 at y = 135.
                        if (firstBrakeDone) {
                            messageBuilder.append("bk#").append(throttleValue);
                            Log.e("JoystickView", "正常后退: " + throttleValue);
                        }
                        // These updates run even when nothing was appended, so a held brake still
                        // advances the last sent value and time.
                        lastSendTime = currentTime;
                        if (throttleValue != lastSentThrottleValue) {
                            lastSentThrottleValue = throttleValue;
                            Log.e("sendMqttMessage: ", String.valueOf(throttleValue));
                        }
                    } else {
                        Log.e("sendMqttMessage: ", "常规模式");
                        // 常规模式
                        if (throttleValue > on_throttleValue) {
                            // Values strictly above the mid are sent as fd# and all others as bk#.
                            // With swapped limits, a full forward push maps to 1000 and is sent as
                            // bk#1000.
                            messageBuilder.append("fd#");
                        } else {
                            messageBuilder.append("bk#");
                        }
                        messageBuilder.append(throttleValue);
                        lastSendTime = currentTime;
                        if (throttleValue != lastSentThrottleValue) {
                            lastSentThrottleValue = throttleValue;
                            Log.e("sendMqttMessage: ", String.valueOf(throttleValue));
                        }
                    }
                }
            }
        }

        // 处理左右控制信号
        if (!isVertical) {
            // From the first nonzero horizontal offset until release, the heartbeat stops
            // repeating md.
            if (Math.abs(xDistance) > 0.0f) {
                if (PreferenceManager.getis_md(getContext())) {
                    PreferenceManager.setis_md(getContext(), false);
                }
                // Left to right spans min..max: with the default limits and radius 270, x = -135
                // gives 1250 and x = 135 gives 1750.
                int directionValue = (int) mapValue(xDistance, -baseRadius, baseRadius, directionValue_min, directionValue_max);
                // The end test compares against literal 1000 and 2000 rather than the configured
                // limits, and steering has no time-based resend like the throttle.
                if ((Math.abs(directionValue - lastSentDirectionValue) > 8 || directionValue == 1000 || directionValue == 2000)
                        && directionValue != lastSentDirectionValue) {
                    // Values above the mid are sent as lt# and all others as rt#, so with the
                    // default limits a rightward offset sends lt#1750 and a leftward one sends
                    // rt#1250.
                    if (directionValue > on_directionValue) {
                        messageBuilder.append("lt#");
                    } else {
                        messageBuilder.append("rt#");
                    }
                    messageBuilder.append(directionValue);
                    // This value is never reset on release, so a new gesture within 8 steps of the
                    // last sent value sends no steering until it moves further or reaches 1000 or
                    // 2000.
                    lastSentDirectionValue = directionValue;
                    Log.d("JoyView", "Sending value: " + directionValue);
                }
            }
        }

        // 如果有消息则推送到队列
        if (messageBuilder.length() > 0) {
            // Only non-empty commands are queued; the sender adds the serial and the framing.
            messageQueue.offer(messageBuilder.toString());
            Log.d("JoystickView", "Message added to queue: " + messageBuilder.toString());
        }
    }

    /**
     * Queues the bare reset, which the sender wraps as +F+<serial>+sp- or +md-. It is queued even
     * if no move was sent during the gesture.
     */
    private void sendResetMessage(boolean isSteering) {
        String resetMessage = isSteering ? "md" : "sp"; // 使用 sp 表示重置
        // Setting the flag lets the heartbeat repeat the reset every second until the axis moves
        // again.
        if (isSteering) {
            PreferenceManager.setis_md(getContext(), true);
        } else {
            PreferenceManager.setis_sp(getContext(), true);
        }
        // 处理刹车逻辑（如果需要）
        if (isBraking) {
            // 如果之前在刹车，摇杆回正，完成第一次刹车
            firstBrakeDone = true;
            // handleTouchUp runs the throttle reset first, so that call is the one that turns a
            // brake into firstBrakeDone.
            isBraking = false;
            Log.e("JoystickView", String.valueOf(baseCenterY));
            Log.e("JoystickView", "摇杆回正，完成刹车");
        }
        messageQueue.offer(resetMessage); // 将重置消息推送到队列中
    }

    private float mapValue(float value, float fromLow, float fromHigh, float toLow, float toHigh) {
        // Linear map without clamping, so callers clamp the input first, and their int casts
        // truncate the float result. For example, mapValue(90, 0, 180, 1500, 1000) = 1500 +
        // 90·(-500)/180 = 1250.
        return toLow + (value - fromLow) * (toHigh - toLow) / (fromHigh - fromLow);
    }
}
