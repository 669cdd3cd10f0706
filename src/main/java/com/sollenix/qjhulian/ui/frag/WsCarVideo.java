/*
 * Runs a remote-driving session for one vehicle. onCreate reads the serial number and mode type
 * from the intent, then fetches control settings. That response calls updateVehicleStatus with
 * status "1", whose reply supplies the video device serial, the rear camera serial and the command
 * topic, and builds the matching joystick layout. Video runs as a WebRTC session signalled over
 * the AppData websocket (__connectto, then _create, __call, the remote offer, __answer and ICE).
 * Driver inputs become "+F+target+channel#value-" text commands sent through SocketClient. Handler
 * runnables poll status, time races and count down paid time, and MQTT carries race triggers and
 * gift banners. Every exit path runs a shared teardown: status "2", stop the players, close the
 * socket and MQTT, finish.
 */
package com.sollenix.qjhulian.ui.frag;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.manager.device.DeviceManager;
import com.manager.device.media.monitor.MonitorManager;
import com.sollenix.extend.opengl.common.video.VideoSurface;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.SocketClient;
import com.sollenix.qjhulian.ui.service.AppData;
import com.sollenix.qjhulian.ui.wsvideo.AppRTCAudioManager;
import com.sollenix.qjhulian.ui.wsvideo.PeerConnectionClient;
import com.sollenix.qjhulian.ui.wsvideo.RHYuvHelper;
import com.sollenix.qjhulian.ui.wsvideo.RearCameraManager;
import com.sollenix.qjhulian.ui.wsvideo.WebSocketMsgCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Acts both as the websocket message listener registered with AppData and as the
 * PeerConnectionClient event sink, so signalling input and local WebRTC events both land here.
 * Each callback hops to the UI thread before it touches the peer connection.
 */
public class WsCarVideo extends AppCompatActivity implements WebSocketMsgCallback, PeerConnectionClient.PeerConnectionEvents {
    /**
     * Created in initializeMqttClient and set back to null by disconnectMqttClient, which is why
     * publishGiftNotification checks it before publishing.
     */
    private MqttHelper mqttHelper;
    private static final int REQUEST_CODE = 1;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    /**
     * Interval in milliseconds passed to enableStatsEvents once callConnected runs.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;
    /**
     * sessionId is a fresh UUID for each initVideoComponents call, and OnWebSocketMessage drops
     * any message whose data.sessionId differs. peerid is the image device serial from the status
     * "1" response, and ownid is copied from AppData.
     */
    public String sessionId, peerid, peeridSecond,ownid;
    private PeerConnectionClient peerConnectionClient;
    private AppRTCAudioManager audioManager;
    private SurfaceViewRenderer pipRenderer;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionClient.SignalingParameters signalingParameters;
    private LinearLayout dev_video_new_ll_Wait;
    private String serialNumber;
    private String userName;
    private String type;
    private String devId;
    private String iceserver;
    //记录呼叫开始的时间
    private long callStartedTimeMs;
    private ViewGroup videoContainer;
    private LinearLayout launchButtonLy;
    private VideoSurface mVideoSurface;
    private byte[] mVideoBuffer;
    private SeekBar seekBarCH1;
    private SeekBar seekBarCH2;
    private FrameLayout rootLayout;
    /**
     * bk_image_device_serial starts as "" so the rear-camera button's isEmpty check works before
     * the status response arrives. Its length picks the player: 26 characters goes to
     * RearCameraManager, 12 characters goes to a second DeviceManager monitor.
     */
    private String topic, order_id, reservation_id, gif_url, bk_image_device_serial = "";
    private TextView btn_topname,btn_top,timerTextView,bottomCenterTextDetail,btn_height,btn_led,btn_spled,close_gift,giving_gift,btn_CH1,btn_CH2,btn_bk,btn_qq,btn_hq;
    private SocketClient client;
    private String car_id;
    /**
     * cooldown is the launch-button animation length in milliseconds. car_type selects which
     * joystick layout is built, and car_category 1 turns on race mode.
     */
    private int cooldown, car_type, car_category;
    private ApiService apiService;
    /**
     * racing keeps the race timer rescheduling itself. raceStarted decides whether a "detected"
     * MQTT message starts a race or closes a lap. isSubmitting blocks a second score post until
     * the first one answers.
     */
    private boolean racing=false,raceStarted=false,isSubmitting=false;
    private String bulletChannel;
    private Handler countdownHandler = new Handler();
    private LinearLayout bottomCenterText;
    /**
     * commandTarget is the id placed after "+F+" in most commands. The non share_a branch of
     * onCreate sets it to the serial, and updateVehicleStatus replaces it with the server topic
     * for car_type 1 when driver_type is 0.
     */
    private String bindSite,commandTarget;
    /**
     * Default channel ranges until parseAndAssign overwrites them from server settings. HH is used
     * by the gear button and by the launch press and release; C2 and C3 scale the two seekbars; C4
     * and C5 are the two differential toggle values.
     */
    private int throttleValue_max = 2000, on_directionValue = 1500,HH_max=2000,HH_min=1000,
            C2_max=2500,C2_min=500,C3_max=2500,C3_min=500,C4_max=2000,C4_min=1000,C5_max=2000,C5_min=1000;
    private FrameLayout secondVideoContainer,map;
    private long endTime;
    private AlertDialog dialog;
    private int seconds = 0;
    /**
     * Becomes false once a status poll reports start_status "false" outside my_car mode. After
     * that, teardown paths skip the status "2" update and the completion dialog shows the takeover
     * wording.
     */
    private boolean stillInControl = true;  // 标记是否继续执行任务
    private final Handler handlers = new Handler(Looper.getMainLooper());
    // 标志，表示定时任务是否正在运行
    private boolean isRunning = false;
    /**
     * Set when the black-screen dialog is resolved by timeout, fault report or continue. The
     * dialog's dismiss listener calls payStatus only while this is still false.
     */
    private boolean blackScreenHandled = false;
    /**
     * Replaced by car_id and subscribed to when car_category is 1.
     */
    private String mqttTopic = "CCDBA72E62F0";
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private int m_HasPlayDevAudio = 0;
    private int m_nReqDevVoice = 0;
    private SurfaceViewRenderer dvsVideoSurface;
    private VideoSurface dvsVideoSurfaceo;
    /**
     * When true, CreatePeerConnection passes DataChannelParameters so the peer connection is built
     * with a data channel.
     */
    private boolean useDataChannel = true;
    /**
     * The mic and speaker flags are flipped by their buttons and applied again in onConnected, so
     * a connection that completes after a toggle starts in the chosen state.
     */
    private boolean micEnabled = false;
    private boolean speakerEnabled =false;
    boolean rearCameraShown = false;
    private RearCameraManager rearCameraManager;
    /**
     * While true, the launch button's touch listener consumes every event, so a press during
     * cooldown sends nothing.
     */
    private boolean isCooling = false;
    private ValueAnimator coolDownAnimator;
    private boolean isHighQuality = true; // 初始为高清
    /**
     * Sent as "source" in the __call message. The video button flips it and restarts WebRTC, so
     * the new call asks for the other stream.
     */
    private String currentVideoSource = "MainStream"; // 初始为主码流
    /**
     * When true, incoming gift messages also play the fullscreen GIF; the close_gift button flips
     * it. The scrolling banner is shown either way.
     */
    boolean isCloseGift=true;
    private FrameLayout popup;
    private MonitorManager mediaManager, secondMediaManager;
    private RelativeLayout gifContainer;
    private ImageView fullscreenGif;
    private ProgressBar gifLoading;
    private JoystickHandler joystickHandler;
    /**
     * Pending banner texts. They are only touched inside runOnUiThread or animator callbacks, and
     * processNextMessage drains them one animation at a time.
     */
    private final Queue<String> messageQueue = new LinkedList<>();  // 消息队列
    private boolean isWelcomeAnimating = false;
    public EglBase eglBase = null;
    /**
     * Given to createPeerConnection as the remote video sink. Its target is pipRenderer after
     * initVideoComponents and null after onDestroy, so frames that arrive after teardown are
     * dropped.
     */
    private final WsCarVideo.ProxyVideoSink remoteProxyRenderer = new WsCarVideo.ProxyVideoSink();
    private ValueAnimator currentAnimator;
    private long startTime,topendTime,raceStartTime;
    private final Handler raceHandler = new Handler(Looper.getMainLooper());
    /**
     * Repaints the elapsed race time every 100 ms as minutes, seconds and milliseconds. For
     * example, 83456 ms elapsed gives 1 minute, 23456 / 1000 = 23 seconds and 456 ms, shown as
     * "01:23:456".
     */
    private final Runnable raceTimeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Once racing is false the runnable stops posting itself, so stopRace only has to
            // remove a run that is already queued.
            if (racing) {
                long elapsedTime = System.currentTimeMillis() - raceStartTime;
                int minutes = (int) (elapsedTime / (1000 * 60));
                int seconds = (int) ((elapsedTime % (1000 * 60)) / 1000);
                int milliseconds = (int) (elapsedTime % 1000);
                String time = String.format("%02d:%02d:%03d", minutes, seconds, milliseconds);
                btn_top.setText(time);

                // 每100毫秒更新一次
                raceHandler.postDelayed(this, 100);
            }
        }
    };
    private Handler handler = new Handler();
    // 定时刷新车辆状态并检查订单
    private Runnable checkAndCompleteOrderRunnable = new Runnable() {
        @Override
        public void run() {
            VehicleStatusManager(serialNumber);
            if (!Objects.equals(type, "share_a") && order_id != null && !order_id.equals("0")) {
                CheckAndCompleteOrder(order_id);
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                int secs = seconds % 60;
                String time = String.format("%02d:%02d:%02d", hours, minutes, secs);
                timerTextView.setText(time);
                seconds++;
            }
            // 每2秒执行一次
            handler.postDelayed(this, 2000);
        }
    };

    /**
     * Startup order matters: the socket client connects first so later commands have a channel.
     * The settings request then chains to updateVehicleStatus("1"), which starts video and
     * joysticks. Views are looked up and wired after the requests are issued, which works because
     * the responses arrive asynchronously on a later loop iteration. MQTT is initialised last in
     * this method, and the settings response later subscribes through the same helper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is a shared singleton; allowReconnect comes before ensureConnected so a
        // socket closed by an earlier session can be reopened.
        client = SocketClient.getInstance();
        client.allowReconnect();
        client.ensureConnected();
        apiService = new ApiService(this);
        // 隐藏应用栏
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // 设置全屏标志
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 设置内容视图
        setContentView(R.layout.activity_ws_car_video);
        // Forces landscape; the joystick sizes computed later from display metrics assume this
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        SharedPreferences prefs =getSharedPreferences("UserData", MODE_PRIVATE);
        userName = prefs.getString("nickname","");
        // "0" means no order yet. CompleteOrder treats it as nothing to finish and goes straight
        // to teardown, and the 2-second poll skips the order check while it holds.
        order_id = "0";
        Intent intent = getIntent();
        //!-----------------常规处理----------------------------
        serialNumber = intent.getStringExtra("serial_number");
        // type selects the session mode. "share_a" goes through the black-screen dialog and
        // payStatus; "share" creates an order after the monitor login; "share_password" and
        // "my_car" exit directly from the close button.
        type = intent.getStringExtra("type");
        if (serialNumber != null) {
            if (Objects.equals(type, "share_a")) {
                // 新模式处理
                Log.e("WsCarVideo", "进入场地付费模式");
                // In share_a mode, payment only starts when this dialog is resolved by the
                // continue button or by a dismiss before it is handled. commandTarget is not set
                // in this branch, so it waits for updateVehicleStatus to assign the topic.
                showBlackScreenDialog();
                getVehicleControlSettings(serialNumber);
                VehicleStatusManager(serialNumber);
                findGiftDetail();
            } else {
                // 其他模式处理
                commandTarget= serialNumber;
                // Both branches fetch control settings with the serial. The response calls
                // updateVehicleStatus with status "1", which is where video and controls are
                // created.
                getVehicleControlSettings(commandTarget);
                VehicleStatusManager(serialNumber);
                findGiftDetail();
            }
        } else {
            // Without a serial no request is sent, so the screen shows its controls but never gets
            // video or joysticks.
            Log.e("WsCarVideo", "未接收到serial_number参数");
            Toast.makeText(this, "设备序列号未提供", Toast.LENGTH_SHORT).show();
        }

        //!----------------Ui初始化----------------------------
        //!bottomCenter提示信息
        bottomCenterText= findViewById(R.id.bottomCenterText);
        bottomCenterTextDetail= findViewById(R.id.bottomCenterTextDetail);
        videoContainer = findViewById(R.id.fl_video_container);
        dev_video_new_ll_Wait= findViewById(R.id.dev_video_new_ll_Wait);
        // rootLayout and videoContainer are the same view; the joysticks and throttle seekbar are
        // added to it at runtime.
        rootLayout = findViewById(R.id.fl_video_container);
        secondVideoContainer = findViewById(R.id.second_video_container);
        secondVideoContainer.setVisibility(View.GONE);
        //!关闭按钮
        TextView btn_close = findViewById(R.id.btn_close);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf");
        btn_close.setTypeface(typeface);
        //!摄像头方向电机调节
        seekBarCH1= findViewById(R.id.seekBar_CH1);
        seekBarCH2= findViewById(R.id.seekBar_CH2);
        //!举报
        TextView btn_jb = findViewById(R.id.btn_jb);
        btn_jb.setTypeface(typeface);
        TextView launchBullet = findViewById(R.id.btn_launch);
        launchBullet.setTypeface(typeface);

        btn_CH1= findViewById(R.id.btn_CH1);
        btn_CH2= findViewById(R.id.btn_CH2);
        btn_CH1.setVisibility(View.GONE);
        btn_CH2.setVisibility(View.GONE);
        seekBarCH2.setVisibility(View.GONE);
        seekBarCH1.setVisibility(View.GONE);

        map = findViewById(R.id.map);
        timerTextView = findViewById(R.id.btn_start_time);
        btn_top= findViewById(R.id.btn_top);
        btn_topname= findViewById(R.id.btn_topname);
        btn_jb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportDialogFragment.newInstance(serialNumber).show(getSupportFragmentManager(), "report_dialog");
            }
        });
        // 监听seekBar的滑动变化
        seekBarCH1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..100 linearly into [C2_min, C2_max] with integer maths. With the
                // default 500..2500 range, progress 50 gives 50 * 2000 / 100 + 500 = 1500, sent as
                // "+F+<target>+C2#1500-". It fires on every change, not only user drags.
                int ErrorLatitude = 0;
                int valueRange = C2_max-C2_min;  // 通道取值范围

                // 映射到 [C2_min, C2_max]
                int value = (progress + ErrorLatitude) * valueRange / 100 + C2_min;
                // 设置 CH2 的电机角度并发送 WebSocket 消息
                client.sendMessage("+F+"+ commandTarget +"+C2#"+value+"-");

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // 监听seekBar的滑动变化
        seekBarCH2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same mapping as the first seekbar but over the C3 range, sending a C3 command on
                // each change.
                int ErrorLatitude = 0;

                int valueRange = C3_max-C3_min;  // 通道取值范围

                // 映射到 [C3_min, C3_max]
                int value = (progress + ErrorLatitude) * valueRange / 100 + C3_min;

                // 设置 CH3 的电机角度并发送 WebSocket 消息
                client.sendMessage("+F+"+ commandTarget +"+C3#"+value+"-");
                // With the default 500..2500 range, only progress 100 reaches 2500; that case only
                // adds log lines.
                Log.e("onProgressChanged: ", String.valueOf(value));
                if (value == 2500){
                    Log.e("onProgressChanged: ", String.valueOf(value));
                    Log.e("onProgressChanged: ", "反转");
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        //关闭逻辑
        btn_close.setOnClickListener(new View.OnClickListener() {
            // Close handling depends on type. "share" completes the order with pay type "b", which
            // ends in a dialog and teardown. "share_password" and "my_car" mark the vehicle free
            // and tear down at once. "share_a" opens the end-or-change dialog. Any other type
            // leaves the click with no effect.
            @Override
            public void onClick(View v) {
                // 检查 type 的值
                if (Objects.equals(type, "share")) {
                    // 如果 type 等于 "share"，则结束订单
                    Log.e("onClicku:ssssss", "付费模式");
                    // If order_id is still "0", CompleteOrder skips the server and calls
                    // autoConfirmActions directly.
                    CompleteOrder(order_id, "b");
                } else if (Objects.equals(type, "share_password") || Objects.equals(type, "my_car")) {
                    // 如果 type 等于 "share_password" 或 "my_car", 则更新车辆状态并退出
                    Log.e("onClicku:ssssss", "密码模式或自驾模式");
                    // Status "2" is sent before the players and socket are closed; its response is
                    // only logged.
                    updateVehicleStatus(serialNumber,"2");
                    // 检查 mediaManager 是否为 null
                    if (mediaManager != null) {
                        // 如果 mediaManager 不是 null，则执行停止和销毁操作
                        mediaManager.stopPlay();
                        mediaManager.destroyPlay();
                    }
                    handler.removeCallbacks(checkAndCompleteOrderRunnable);
                    // 检查 secondMediaManager 是否为 null
                    if (secondMediaManager != null) {
                        // 如果 secondMediaManager 不是 null，则执行停止和销毁操作
                        secondMediaManager.stopPlay();
                        secondMediaManager.destroyPlay();
                    }
                    client.closeConnection();
                    disconnectMqttClient();
                    finish();
                }
                // Checked separately from the chain above, but the type values do not overlap, so
                // at most one branch runs per click.
                if (Objects.equals(type, "share_a")) {
                    showCustomDialog();
                Log.e("WsCarVideo", "场地付费模式");
                }

            }
        });

        close_gift= findViewById(R.id.close_gift);
        giving_gift= findViewById(R.id.giving_gift);
        TextView btn_sound = findViewById(R.id.btn_sound);
        TextView btn_mic = findViewById(R.id.btn_mic);
        TextView btn_video= findViewById(R.id.btn_viodo);
        btn_height = findViewById(R.id.btn_hight);
        btn_led = findViewById(R.id.btn_led);
        TextView btn_battery= findViewById(R.id.btn_battery);
        TextView btn_voltage= findViewById(R.id.btn_voltage);
        TextView btn_start= findViewById(R.id.btn_start);
        btn_spled = findViewById(R.id.btn_spled);
        btn_bk = findViewById(R.id.btn_bk);
        TextView btn_sf = findViewById(R.id.btn_sfff);

        btn_qq = findViewById(R.id.btn_qq);
        btn_hq = findViewById(R.id.btn_hq);
        btn_qq.setTypeface(typeface);
        btn_hq.setTypeface(typeface);
        btn_qq.setVisibility(View.GONE);
        btn_hq.setVisibility(View.GONE);

        //设置样式
        close_gift.setTypeface(typeface);
        giving_gift.setTypeface(typeface);
        btn_sound.setTypeface(typeface);
        btn_mic.setTypeface(typeface);
        btn_video.setTypeface(typeface);
        btn_height.setTypeface(typeface);
        btn_led.setTypeface(typeface);
        btn_spled.setTypeface(typeface);
        btn_voltage.setTypeface(typeface);
        btn_battery.setTypeface(typeface);
        btn_start.setTypeface(typeface);
        btn_bk.setTypeface(typeface);
        btn_sf.setTypeface(typeface);
        map.setVisibility(View.GONE);
        btn_sf.setVisibility(View.GONE);
        btn_top.setVisibility(View.GONE);
        btn_topname.setVisibility(View.GONE);

        // Clicks toggle the second monitor between 278x217 dp and 178x117 dp, anchored top-right
        // with a 70 dp end margin. On a density of 2.0 the large size is 556x434 px with a top
        // margin of -54 px. Each click rebuilds the second player through initSecondMonitor after
        // resizing; with no player yet it only toasts.
        btn_sf.setOnClickListener(new View.OnClickListener() {
            // Starts true and is flipped before it is read, so the first click enlarges the view.
            boolean secondViewSmall = true;
            @Override
            public void onClick(View v) {
                secondViewSmall = !secondViewSmall;  // 切换状态
                if (secondMediaManager == null) {
                    Toast.makeText(WsCarVideo.this, "未初始化", Toast.LENGTH_SHORT).show();
                } else {
                    if (!secondViewSmall) {
                        // 放大副画面
                        btn_sf.setTextColor(Color.parseColor("#FFFFFF"));
                        FrameLayout videoContainer = findViewById(R.id.second_video_container);
                        // 设置布局参数
                        float density = getResources().getDisplayMetrics().density;
                        int width =  (int) (278 * density);
                        int height =  (int) (217 * density);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                width,
                                height
                        );
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        // 设置边距
                        int topMarginDp = -27;
                        params.topMargin = (int) (topMarginDp * density);
                        int endMarginDp = 70;
                        params.setMarginEnd((int) (endMarginDp * density));
                        videoContainer.setLayoutParams(params);
                        initSecondMonitor();
                    } else {
                        // 缩小副画面
                        btn_sf.setTextColor(Color.parseColor("#FF8247"));
                        FrameLayout videoContainer = findViewById(R.id.second_video_container);

                        // 设置布局参数
                        float density = getResources().getDisplayMetrics().density;
                        int width =  (int) (178 * density);
                        int height =  (int) (117 * density);

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                width,
                                height
                        );
                        params.gravity = Gravity.TOP | Gravity.RIGHT;
                        // 设置边距
                        int topMarginDp = -7;
                        params.topMargin = (int) (topMarginDp * density);
                        int endMarginDp = 70;
                        params.setMarginEnd((int) (endMarginDp * density));
                        videoContainer.setLayoutParams(params);

                        initSecondMonitor();
                    }
                }
            }
        });
        btn_qq.setOnClickListener(new View.OnClickListener() {
            // Starts true and is flipped first, so the first click sends C4_min (shown as front
            // differential on) and the next sends C4_max.
            boolean frontDiffOff = true;
            @Override
            public void onClick(View v) {
                frontDiffOff = !frontDiffOff;  // 切换状态
                if (!frontDiffOff) {
                    // 前差速开启
                    Toast.makeText(WsCarVideo.this, "前差速开启", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+"+ commandTarget +"+C4#"+C4_min+"-");
                } else {
                    // 前差速关闭
                    Toast.makeText(WsCarVideo.this, "前差速关闭", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+"+ commandTarget +"+C4#"+C4_max+"-");
                }
            }
        });
        btn_hq.setOnClickListener(new View.OnClickListener() {
            // Same toggle as the front differential but on channel C5, with the C5_min and C5_max
            // values.
            boolean rearDiffOff = true;
            @Override
            public void onClick(View v) {
                rearDiffOff = !rearDiffOff;  // 切换状态
                if (!rearDiffOff) {
                    // 后差速开启
                    Toast.makeText(WsCarVideo.this, "后差速开启", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+"+ commandTarget +"+C5#"+C5_min+"-");
                } else {
                    // 后差速关闭
                    Toast.makeText(WsCarVideo.this, "后差速关闭", Toast.LENGTH_SHORT).show();
                    client.sendMessage("+F+"+ commandTarget +"+C5#"+C5_max+"-");
                }
            }
        });

        dvsVideoSurface= findViewById(R.id.dev_video_second_VideoSurface);
        rearCameraManager = new RearCameraManager(this, dvsVideoSurface);
        // Needs the rear serial from the status response. A 26-character serial connects or
        // disconnects RearCameraManager on dvsVideoSurface. A 12-character serial only shows or
        // hides the second monitor container, leaving its player running. Any other length changes
        // only the button colour. updateVehicleStatus sets rearCameraShown to true when a rear
        // serial arrives, so the first click here hides the view.
        btn_bk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确保后摄设备已配置
                if (!bk_image_device_serial.isEmpty()) {
                    rearCameraShown = !rearCameraShown;  // 切换状态

                    if (!rearCameraShown) {
                        // 关闭后摄画面
                        btn_bk.setTextColor(Color.parseColor("#FFFFFF"));
                        if (bk_image_device_serial.length() == 26) {
                            dvsVideoSurface.setVisibility(View.GONE);
                            rearCameraManager.disconnect();
                        } else {
                            if (bk_image_device_serial.length() == 12) {
                                secondVideoContainer.setVisibility(View.GONE);
                            }
                        }
                        btn_sf.setVisibility(View.GONE);
                        btn_sf.setVisibility(View.GONE);
                    } else {
                        // 打开后摄画面
                        btn_bk.setTextColor(Color.parseColor("#FF8247"));
                        if (bk_image_device_serial.length() == 26) {
                            // 显示视频播放
                            dvsVideoSurface.setVisibility(View.VISIBLE); // 确保视频表面可见
                            rearCameraManager.connect(bk_image_device_serial);
                        } else {
                            // 显示视频播放
                            if (bk_image_device_serial.length() == 12) {
                                secondVideoContainer.setVisibility(View.VISIBLE); // 确保视频表面可见
                            }
                        }

                    }
                } else {
                    Toast.makeText(WsCarVideo.this, "未配置后摄", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_led.setOnClickListener(new View.OnClickListener() {
            // Starts true, so the first click highlights the button and sends HO#1000; the next
            // click restores white and sends HO#2000.
            boolean lightOff = true;
            @Override
            public void onClick(View v) {
                lightOff = !lightOff;  // 切换状态
                if (!lightOff) {
                    // 灯光开启状态
                    btn_led.setTextColor(Color.parseColor("#FF8247"));
                    client.sendMessage("+F+"+ commandTarget +"+HO#1000-");
                } else {
                    // 灯光关闭状态
                    btn_led.setTextColor(Color.parseColor("#FFFFFF")); // 关闭时恢复原色
                    client.sendMessage("+F+"+ commandTarget +"+HO#2000-");
                }
            }
        });


        btn_spled.setOnClickListener(new View.OnClickListener() {
            // Starts true and is flipped first, so the first click paints red and sends HP#2000;
            // the next paints green and sends HP#1000.
            boolean flashOn = true;
            @Override
            public void onClick(View v) {
                flashOn = !flashOn;  // 切换状态
                if (flashOn) {
                    btn_spled.setTextColor(Color.parseColor("#2aa515"));  // 闪光灯逻辑
                    client.sendMessage("+F+"+ commandTarget +"+HP#1000-");
                } else {
                    btn_spled.setTextColor(Color.RED);
                    client.sendMessage("+F+"+ commandTarget +"+HP#2000-");

                }
            }
        });

        btn_height.setOnClickListener(new View.OnClickListener() {
            // Starts in low gear, so the first click shows the second glyph and sends C1 with
            // HH_max; the next sends HH_min.
            boolean lowGear = true;  // 初始状态为低档
            @Override
            public void onClick(View v) {
                lowGear = !lowGear;  // 切换状态
                Toast.makeText(getApplicationContext(), lowGear ? "低档" : "高档", Toast.LENGTH_SHORT).show();
                if (lowGear) {
                    btn_height.setText("\ue8bd");
                    client.sendMessage("+F+"+ commandTarget +"+C1#"+HH_min+"-");
                } else {
                    btn_height.setText("\ue8be");
                    client.sendMessage("+F+"+ commandTarget +"+C1#"+HH_max+"-");
                }
            }
        });

        // 初始化动画涂层
        CoolDownSweepView coolDownView = findViewById(R.id.coolDownView);
        // Shown only when the settings report is_display 1.
        launchButtonLy = findViewById(R.id.btn_launch_ly);

        // A press sends the bullet channel at HH_max and starts the cooldown, and the animator's
        // end callback sends HH_min. The release is therefore timed by the cooldown, not by the
        // finger. Returning true on ACTION_DOWN keeps the gesture's later events coming here, and
        // they are consumed with no command.
        launchButtonLy.setOnTouchListener((v, event) -> {
            if (isCooling) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.7f);
                    client.sendMessage("+F+"+ commandTarget +"+"+ bulletChannel +"#"+HH_max+"-");
                    startCoolDown(launchButtonLy, coolDownView);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return true;
            }
            return false;
        });

        btn_video.setOnClickListener(new View.OnClickListener() {
            // Each click flips the source and tears down the whole WebRTC session; the rebuilt
            // session's __call carries the new source value.
            boolean subStream = false;
            @Override
            public void onClick(View v) {
                subStream = !subStream;  // 切换状态
                if (subStream) {
                    // 切换到子码流
                    btn_video.setText("\ue624");
                    currentVideoSource = "SubStream";
                } else {
                    // 切换到主码流
                    btn_video.setText("\ue634");
                    currentVideoSource = "MainStream";
                }
                // 切换视频质量逻辑
                restartWebRTCConnection();
            }
        });
        // Before the peer connection exists the click does nothing, including the flag flip, so
        // the flag and icon stay in step with what was applied.
        btn_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peerConnectionClient != null) {
                    speakerEnabled = !speakerEnabled;  // 切换状态
                    peerConnectionClient.setAudioSpeakEnabled(speakerEnabled);  // 设置是否播放音频
                    if (speakerEnabled) {
                        // 音频开启状态
                        btn_sound.setText("\ue8b8");
                    } else {
                        // 音频静音状态
                        btn_sound.setText("\ueca9");
                    }
                }
            }
        });
        btn_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without RECORD_AUDIO it shows a rationale and then requests the permission.
                // onRequestPermissionsResult only toasts, so the user must tap again to turn the
                // mic on.
                if (ContextCompat.checkSelfPermission(WsCarVideo.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(WsCarVideo.this)
                            .setTitle("需要麦克风权限")
                            .setMessage("此功能需要麦克风权限来进行语音对讲。请允许权限以使用此功能。")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(WsCarVideo.this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            REQUEST_RECORD_AUDIO_PERMISSION);
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create()
                            .show();
                } else {
                    // 如果权限已被授予，启用音频功能
                    if (peerConnectionClient != null) {
                        // The flag is applied right away and also applied again in onConnected.
                        micEnabled = !micEnabled;  // 切换状态
                        peerConnectionClient.setAudioEnabled(micEnabled);  // 设置是否允许发送音频
                        if (micEnabled) {
                            // 音频开启状态
                            btn_mic.setText("\ue697");
                        } else {
                            // 音频静音状态
                            btn_mic.setText("\ue698");
                        }
                    }
                }
            }
        });
        // -----------------------关闭设置礼物特效---------------------
        close_gift.setOnClickListener(new View.OnClickListener() {
            // Only flips isCloseGift and shows feedback; handleGiftMessage reads the flag when the
            // next gift arrives.
            @Override
            public void onClick(View v) {
                isCloseGift = !isCloseGift;
                if (!isCloseGift) {
                    // 礼物特效关闭
                    close_gift.setTextColor(Color.parseColor("#FFFFFF"));
                    Toast.makeText(WsCarVideo.this, "关闭礼物特效", Toast.LENGTH_SHORT).show();
                } else {
                    // 礼物特效开启
                    close_gift.setTextColor(Color.parseColor("#FF5722"));
                    Toast.makeText(WsCarVideo.this, "打开礼物特效", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // 获取弹出框容器
        popup = findViewById(R.id.gift_popup_container);

        // 设置点击事件
        giving_gift.setOnClickListener(v -> {
            // The popup opens to the right of the gift button, top-aligned, and a second tap hides
            // it.
            if (popup.getVisibility() == View.VISIBLE) {
                popup.setVisibility(View.GONE);
            } else {
                // 位置计算
                popup.setX(giving_gift.getX() + giving_gift.getWidth());
                popup.setY(giving_gift.getY());
                popup.setVisibility(View.VISIBLE);
            }
        });
        // 设置点击事件
        findViewById(R.id.fl_video_container).setOnClickListener(v -> {
            // Tapping the video area closes an open gift popup.
            if (popup.getVisibility() == View.VISIBLE) {
                popup.setVisibility(View.GONE);
            }
        });
        // 防止点击弹出框内部关闭
        popup.setOnClickListener(v -> {
            // 空操作，阻止事件传播
        });

        // ---------------- 礼物特效流程 ----------------

        fullscreenGif = findViewById(R.id.fullscreen_gif);
        gifContainer = findViewById(R.id.gif_container);
        gifLoading = findViewById(R.id.gif_loading);
        //初始化
        initializeMqttClient();
    }

    /**
     * Called from the status "1" response when image_device_serial is non-empty, and from
     * restartWebRTCConnection. Order: a new EGL context, renderer init, proxy target, a new
     * sessionId, fresh signalling parameters, then CreatePeerConnection builds the factory and
     * audio manager. Only then is the websocket listener registered and __connectto sent, so the
     * server's _create reply finds a client ready for handleCreate.
     */
    private void initVideoComponents() {
        Log.d("VideoRendering", "Initializing video components...");

        pipRenderer = findViewById(R.id.dev_video_new_VideoSurface);
        // A missing renderer is only logged; the init call below still runs on it.
        if (pipRenderer == null) {
            Log.e("VideoRendering", "pipRenderer is null");
        }
        // 创建 EGL 上下文并完成初始化
        eglBase = EglBase.create();
        // The renderer shares the EGL context later handed to PeerConnectionClient, so both must
        // be released after the client is closed.
        pipRenderer.init(eglBase.getEglBaseContext(), null);
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        pipRenderer.setZOrderMediaOverlay(true);
        // Decoded remote frames pass through the proxy to this renderer.
        remoteProxyRenderer.setTarget(pipRenderer);
        Log.d("VideoRendering",  "pipRenderer initialized");
        // 获取应用程序数据
        AppData appData = (AppData) getApplication();
        ownid = appData.ownid;
        // A new id per call means replies addressed to an earlier session fail the sessionId check
        // in OnWebSocketMessage.
        sessionId = UUID.randomUUID().toString();
        // 初始化信号参数
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        List<IceCandidate> iceCandidates = new ArrayList<>();
        // Built as non-initiator, with peerid as the remote end and no offer SDP, so handleCreate
        // sends __call and waits for the remote offer. The ICE server list is empty here and
        // filled by handleCreate.
        signalingParameters = new PeerConnectionClient.SignalingParameters(
                iceServers, false, peerid, null, iceCandidates);
        //创建RTC
        CreatePeerConnection();
        //获取websocket 连接状态
        appData.AddWebSocketListener(this);
        // 如果 WebSocket 是打开状态，发送消息建立连接
        if (appData.WebSocketIsOpen()) {
            // If the socket is not open nothing is sent; OnWebSocketState is empty, so a socket
            // that opens later does not resend it.
            if (peerid != null) {
                // 如果是 一对一 类型消息，连接对方
                Singlesendconnectto();
            }
        }

    }

    /**
     * Sends the __connectto envelope { eventName, data { sessionId, sessionType "app", messageId,
     * from, to } }. __call, __offer, __answer, __ice_candidate and __disconnected reuse the same
     * data shape with their own extra fields. A random messageId is made per message.
     */
    private void Singlesendconnectto() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 获取应用程序数据
                AppData appData = (AppData) getApplication();
                // 构造 WebSocket 注册消息
                JSONObject json = new JSONObject();
                String uuidString = UUID.randomUUID().toString();
                try {
                    // 构造注册消息数据
                    json.put("eventName", "__connectto");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("sessionId", sessionId);
                    jsonData.put("sessionType", "app");
                    jsonData.put("messageId", uuidString);
                    jsonData.put("from", ownid);      // 添加 'from' 字段
                    jsonData.put("to", peerid);         // 添加 'to' 字段
                    json.put("data", jsonData);
                    Log.d("C->WSS: ", json.toString());
                    // 通过应用程序发送消息
                    appData.wsSend(json.toString());
                } catch (JSONException e) {
                    Log.e("JWebSocketClient", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the parameters, the PeerConnectionClient and its factory, then starts the audio
     * manager. The factory must exist before handleCreate calls createPeerConnection on the
     * server's _create reply. The parameters are positional: 1024 x 768 at 30 fps, a 1024 * 1024
     * value, "H264 High" video and "OPUS" audio, plus fixed flags.
     */
    void CreatePeerConnection(){

        // Stays null when useDataChannel is false, so no data channel is configured.
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        if (useDataChannel) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(true,
                    -1,30,"", false,0);
        }

        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                false,
                true,
                true,
                false,
                1024,
                768,
                30,
                1024 * 1024,
                "H264 High",
                true,
                false,
                0,
                "OPUS",
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                dataChannelParameters);


        // 创建 PeerConnectionClient
        peerConnectionClient = new PeerConnectionClient(getApplicationContext(), eglBase, peerConnectionParameters, WsCarVideo.this);

        // 创建 PeerConnectionFactory
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        if (peerConnectionClient != null) {
            peerConnectionClient.createPeerConnectionFactory(options);
        }
        // 创建 AudioManager
        audioManager = AppRTCAudioManager.create(getApplicationContext());

        // 开始音频前处理
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            // The audio device callback only logs the selected and available devices.
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                // 当音频设备改变时的回调
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });

    }

    /**
     * Log-only handler; device routing itself is left to AppRTCAudioManager.
     */
    private void onAudioManagerDevicesChanged(final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d("TAG", "onAudioManagerDevicesChanged: " + availableDevices + ", " + "selected: " + device);
    }


    /**
     * Parses the JSON and reads eventName and data.sessionId; a missing field throws JSONException
     * and the message is dropped after a stack trace. _create builds the peer connection, _offer
     * and _answer become remote descriptions, and _ice_candidate is parsed from a nested JSON
     * string. Every other event is ignored.
     */
    @Override
    public void OnWebSocketMessage(final String message)
    {
        try
        {
            JSONObject data = null;
            JSONObject json = new JSONObject(message);
            String eventName = json.getString("eventName");
            data = json.getJSONObject("data");
            String recvsessionid = data.getString("sessionId");
            // Messages for another session, including ones left from before a restart, stop here
            // before they can reach the peer connection.
            if (!recvsessionid.equals(sessionId)) return;
            if (eventName.equals("_create"))
            {
                // Both keys must be present; if "domainnameiceServers" is absent, getString throws
                // and the whole _create is discarded.
                handleCreate(data.getString("iceServers"), data.getString("domainnameiceServers"));
            }
            else if (eventName.equals("_offer"))
            {
                Log.d("OFFER SDP : ", data.getString("sdp"));
                onRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"),
                        data.getString("sdp")));
            }
            else if (eventName.equals("_answer"))//远端的sdp正在回应
            {
                onRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"),
                        data.getString("sdp")));
            }
            else if (eventName.equals("_ice_candidate"))//远端candidate
            {
                // The candidate field holds a JSON string of its own; toJavaCandidate parses it
                // and returns null on failure, which skips it.
                String candidate = data.getString("candidate");

                if (candidate != null && candidate.length() > 0) {
                    IceCandidate cand = toJavaCandidate(candidate);

                    if (cand != null)
                        onRemoteIceCandidate(cand);
                }
            }
            else if (eventName.equals("_session_disconnected"))//远端断开连接
            {
            }
            else if (eventName.equals("_post_message"))
            {
                //IPC控制消息反馈，不做处理
            }
            else if (eventName.equals("_connectinfo"))
            {
                //IPC控制消息反馈，不做处理
            }
            else if (eventName.equals("_session_failed"))
            {
            }
            else if (eventName.equals("_ping"))
            {
                //心跳不做处理
            }
            Log.e("WsCarVideo","WSS->C: "+message);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void OnWebSocketState(int state) {
    }

    //本地sdp
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // Called by PeerConnectionClient once a local SDP is ready. It posts to the UI thread and
        // returns early if the client was closed in the meantime. An initiator sends __offer with
        // the chosen iceserver string; otherwise __answer is sent. A positive max bitrate is
        // applied last.
        Log.d("WsCarVideo", "onLocalDescription:-------------------------------- sdptyppe = " + sdp.type.toString());
        final long delta = System.currentTimeMillis() - callStartedTimeMs;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen may have closed its session since this was queued.
                if (peerConnectionClient == null) {
                    return;
                }
                // 获取应用程序数据
                AppData appData = (AppData) getApplication();

                // The initiator flag comes from the signalling parameters built in
                // initVideoComponents.
                if (signalingParameters.initiator)//发起呼叫的那一边属于initiator
                {
                    JSONObject json = new JSONObject();
                    callStartedTimeMs = System.currentTimeMillis();// 记录呼叫开始时间
                    String uuidString = UUID.randomUUID().toString();
                    try {// 构造offer消息数据
                        json.put("eventName", "__offer");
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("sessionId", sessionId);
                        jsonData.put("sessionType", "app");
                        jsonData.put("messageId", uuidString);
                        jsonData.put("from", ownid);
                        jsonData.put("to", peerid);
                        jsonData.put("type", "offer");
                        jsonData.put("sdp", sdp.description);
                        jsonData.put("iceservers", iceserver);
                        json.put("data", jsonData);
                        Log.d("WsCarVideo", "C->WSS: " + json.toString());
                        // 通过应用程序发送消息
                        appData.wsSend(json.toString());
                    } catch (JSONException e) {
                        Log.d("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                    }
                } else {
                    //接收方
                    JSONObject json = new JSONObject();
                    String uuidString = UUID.randomUUID().toString();
                    try {
                        // 构造answer消息数据
                        json.put("eventName", "__answer");
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("sessionId", sessionId);
                        jsonData.put("sessionType", "app");
                        jsonData.put("messageId", uuidString);
                        jsonData.put("from", ownid);      // 添加 'from' 字段
                        jsonData.put("to", peerid);         // 添加 'to' 字段
                        jsonData.put("type", "answer");  // 添加 'type' 为 'answer'
                        jsonData.put("sdp", sdp.description);     // 添加 'sdp' 为实际内容
                        json.put("data", jsonData);
                        Log.d("WsCarVideo", "C->WSS: " + json.toString());
                        appData.wsSend(json.toString());// 通过应用程序发送消息
                    } catch (JSONException e) {
                        Log.d("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                    }
                }
                // 如果设置了视频最大比特率，则设置该参数
                if (peerConnectionParameters.videoMaxBitrate > 0) {
                    // Applied after the answer is sent, through the same client the SDP came from.
                    Log.d("WsCarVideo", "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }
    //本地candidate
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // Each local candidate is sent at once as __ice_candidate, with label = sdpMLineIndex, id
        // = sdpMid and candidate = the SDP line; nothing is batched.
        Log.d("WsCarVideo", "onIceCandidate: " + candidate.sdp);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // 获取应用程序数据
                AppData appData = (AppData) getApplication();

                JSONObject json = new JSONObject();
                String uuidString = UUID.randomUUID().toString();

                try {
                    // 构造candidate消息数据
                    json.put("eventName", "__ice_candidate");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("sessionId", sessionId);
                    jsonData.put("sessionType", "app");
                    jsonData.put("messageId", uuidString);
                    jsonData.put("from", ownid);
                    jsonData.put("to", peerid);
                    jsonData.put("label", candidate.sdpMLineIndex);      // 添加 'label'
                    jsonData.put("id", candidate.sdpMid);                // 添加 'id'
                    jsonData.put("candidate", candidate.sdp);            // 添加 'candidate'
                    json.put("data", jsonData);
                    Log.d("WsCarVideo", "C->WSS: " + json.toString());
                    // 通过应用程序发送消息
                    appData.wsSend(json.toString());
                } catch (JSONException e) {
                    Log.e("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }
    //rtc连接上
    @Override
    public void onIceConnected() {
        // Only logs; the UI switch happens in onConnected.
        Log.d("RTC","ICE connected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    //rtc连接断开（短暂断开）
    @Override
    public void onIceDisconnected() {
    }
    //对端连接上
    @Override
    public void onConnected()
    {
        // Applies the current mic and speaker flags, then callConnected hides the wait overlay and
        // turns on stats every STAT_CALLBACK_PERIOD ms.
        Log.d("VideoRendering", "Peer connection connected");
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        // 在 UI 线程上执行以下操作
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The client can be null if a restart or onDestroy ran before this post executed.
                if (peerConnectionClient != null) {
                    peerConnectionClient.setAudioEnabled(micEnabled);  // 设置是否允许发送音频
                    peerConnectionClient.setAudioSpeakEnabled(speakerEnabled);  // 设置是否播放音频
                }
                callConnected();
            }
        });
    }
    //通话确认，开启统计并隐藏等待界面
    private void callConnected() {
        // Runs on the UI thread from onConnected; the wait layout stays visible until this point.
        Log.d("VideoRendering", "Call connected, enabling stats");
        if (peerConnectionClient == null) {
            Log.w("VideoRendering", "PeerConnectionClient is null in connected state");
            return;
        }
        peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        dev_video_new_ll_Wait.setVisibility(View.GONE);
    }

    //对端连接断开
    @Override
    public void onDisconnected() {
        // Only tells the signalling server the session ended; the players, joysticks and activity
        // stay as they are.
        Log.e("WsCarVideo", "onDisconnected: " );
        SinglesendDisconnect();
    }
    //sigal通道断开（短暂断开）
    @Override
    public void onPeerConnectionClosed() {
    }
    //stats打印
    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports) {
    }
    //端口错误故障
    @Override
    public void onPeerConnectionError(String description) {
    }
    //DataChennel打开
    @Override
    public void onDataChennelState(int dataChennelId, String dataChennelLabel) {
    }

    @Override
    public void onDataChennelRecvRaw(int dataChennelId, byte[] buffer) {
    }

    @Override
    public void onDataChennelRecvText(int dataChennelId, String buffer) {

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {

    }

    //对端candidate
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        // Hops to the UI thread and drops the candidate if no peer connection exists yet or any
        // longer.
        Log.d("WsCarVideo", "Received ICE candidate " + candidate.sdp);
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(peerConnectionClient==null){
                    Log.e("WsCarVideo", "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }
    //抓拍处理
    @Override
    public void onPeerConnectionCapture(ByteBuffer byteBuffer, int width, int height) {
        // array() needs an array-backed ByteBuffer; it throws UnsupportedOperationException for a
        // direct buffer. The NV21 data becomes a bitmap that is saved under a 14-digit timestamp
        // name ending in ".JPEG", and the toast runs on the UI thread only when the conversion
        // succeeded.
        byte[] yuv = byteBuffer.array();
        Bitmap bitmap = RHYuvHelper.NV21ToBitmap(WsCarVideo.this,yuv,width,height);
        if (bitmap!=null){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
            Date date = new Date(System.currentTimeMillis());
            String filename = dateFormat.format(date)+".JPEG";
            saveBitmap(bitmap,filename);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WsCarVideo.this,"Save sucessed",Toast.LENGTH_LONG).show();

                }
            });
        }
    }

    //保存bitmap函数
    public void saveBitmap(Bitmap bitmap,String name){

        // Public external storage under DCIM. One Build.BRAND value gets the DCIM/Camera subfolder
        // and every other brand gets DCIM directly.
        String path = "";
        String brand = Build.BRAND;
        if (brand.equals("Xiaomi")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
        }else{
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        }

        // An existing file with the same name is deleted first, so a second capture in the same
        // second overwrites the first.
        File file = new File(path+name);
        if (file.exists()){
            file.delete();
        }
        // The JPEG is written at quality 100 and inserted into MediaStore only when compress
        // reports success; IO failures are printed and the method goes on.
        try (FileOutputStream out  = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG,100,out)){
                out.flush();
                out.close();
                MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath(),name,null);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent mediaScanIntent = new
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri =
                Uri.parse("file://" + path + name);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);

    }

    /**
     * Expects a JSON object with a "candidate" key. sdpMid "0" and line index 0 are fixed whatever
     * the candidate's own media line, and null is returned on a parse failure.
     */
    IceCandidate toJavaCandidate(String s)
    {
        try
        {
            JSONObject json = new JSONObject(s);


            return new IceCandidate("0",0,json.getString("candidate"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }
    //远端sdp处理
    public void onRemoteDescription(final SessionDescription sdp) {
        // Sets the remote SDP on the UI thread. As non-initiator it then creates an answer, which
        // comes back through onLocalDescription as __answer.
        Log.d("VideoRendering", "Received remote SDP type: " + sdp.type);
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e("WsCarVideo", "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                peerConnectionClient.setRemoteDescription(sdp);
                if (!signalingParameters.initiator) {
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    /**
     * Picks the iceserver string forwarded in __call and __offer, preferring the domain-name form
     * when it is non-empty, but always builds the local ICE list from iceServersJSON. It then
     * creates the peer connection with an optional local capturer and the proxy as remote sink. A
     * non-initiator with no stored offer sends __call so the remote side makes the offer.
     */
    private void handleCreate(String iceServersJSON, String domainIceServersJSON) throws JSONException {

        if (domainIceServersJSON.length() > 0){
            Log.e("domainnameiceServers",domainIceServersJSON);
            iceserver = domainIceServersJSON;
        } else {
            Log.e("iceServers",iceServersJSON);
            iceserver = iceServersJSON;
        }
        // An empty or malformed config yields an empty list rather than an exception; see
        // IceServersFromPCConfigJSON.
        List<PeerConnection.IceServer> iceServers = IceServersFromPCConfigJSON(iceServersJSON);
        signalingParameters.iceServers = iceServers;
        //开始创建本地
        VideoCapturer videoCapturer = null;
        // A capturer is only opened when video calls are enabled in the parameters; otherwise null
        // is passed and no local video is sent.
        if (peerConnectionParameters.videoCallEnabled) {
            videoCapturer = createVideoCapturer();
        }
        peerConnectionClient.createPeerConnection(null, remoteProxyRenderer,videoCapturer, signalingParameters);

        if (signalingParameters.initiator) {//initiator为true
            Log.e("WsCarVideo", "Creating OFFER...");
            peerConnectionClient.createOffer();
            //有远端的sdp，直接作为ANSWER回复
        } else {
            // offerSdp is null as built in initVideoComponents, so the __call path is the one
            // taken unless the parameters are changed elsewhere.
            if (signalingParameters.offerSdp != null) {
                peerConnectionClient.setRemoteDescription(signalingParameters.offerSdp);
                peerConnectionClient.createAnswer();

            } else {
                //获取远端的sdp，发送CALL
                SinglesendCall();
            }
            // Adds candidates queued in the signalling parameters; the list created in
            // initVideoComponents starts empty.
            if (signalingParameters.iceCandidates != null) {
                // Add remote ICE candidates from room.
                for (IceCandidate iceCandidate : signalingParameters.iceCandidates) {
                    peerConnectionClient.addRemoteIceCandidate(iceCandidate);
                }
            }
        }

    }

    //单推call
    private void SinglesendCall() {
        // Sends __call with mode "live", the current stream source, the chosen iceserver string,
        // credentials read from system properties (empty when unset), audio "sendrecv", video
        // "recvonly" and a string "true" for datachannel. The remote reply is expected as _offer.
        Log.d("WsCarVideo",""+" SinglesendCall");
        callStartedTimeMs = System.currentTimeMillis();
        runOnUiThread(new Runnable() {
            public void run() {

                // 获取应用程序数据
                AppData appData = (AppData) getApplication();

                // 构造 WebSocket 注册消息
                JSONObject json = new JSONObject();
                String uuidString = UUID.randomUUID().toString();
                try {
                    // 构造注册消息数据
                    json.put("eventName", "__call");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("sessionId", sessionId);
                    jsonData.put("sessionType", "app");
                    jsonData.put("messageId", uuidString);
                    jsonData.put("from", ownid);      // 添加 'from' 字段
                    jsonData.put("to", peerid);         // 添加 'to' 字段
                    jsonData.put("mode", "live");     // 添加 'mode'
                    jsonData.put("source",currentVideoSource); // 添加 'source'
                    jsonData.put("iceservers", iceserver); // 添加 'iceservers'
                    jsonData.put("user", System.getProperty("qjhulian.device.user", ""));     // 添加 'user'
                    jsonData.put("pwd", System.getProperty("qjhulian.device.pwd", ""));     // 添加 'pwd'
                    jsonData.put("audio", "sendrecv");     // 添加 'audio'
                    jsonData.put("video", "recvonly");     // 添加 'video'
                    jsonData.put("datachannel", "true");     // 添加 'datachannel'
                    json.put("data", jsonData);

                    Log.d("WsCarVideo", "C->WSS: " + json.toString());
                    // 通过应用程序发送消息
                    appData.wsSend(json.toString());

                } catch (JSONException e) {
                    Log.e("JWebSocketClient", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }

    //单推发送断开连接
    private void SinglesendDisconnect() {
        // Sends __disconnected with the current sessionId; onDestroy calls it before any fields
        // are cleared so the id is still set.
        runOnUiThread(new Runnable() {
            public void run() {

                // 获取应用程序数据
                AppData appData = (AppData) getApplication();

                // 构造 WebSocket 注册消息
                JSONObject json = new JSONObject();
                String uuidString = UUID.randomUUID().toString();
                try {
                    // 构造注册消息数据
                    json.put("eventName", "__disconnected");
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("sessionId", sessionId);
                    jsonData.put("sessionType", "app");
                    jsonData.put("messageId", uuidString);
                    jsonData.put("from", ownid);      // 添加 'from' 字段
                    jsonData.put("to", peerid);         // 添加 'to' 字段
                    json.put("data", jsonData);

                    Log.d("WsCarVideo", "C->WSS: " + json.toString());
                    // 通过应用程序发送消息
                    appData.wsSend(json.toString());

                } catch (JSONException e) {
                    Log.e("WsCarVideo", "WebSocket register JSON error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Only reports the outcome; the mic toggle waits for the next tap on the mic button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "已同意授予，在次点击既可以语音操作", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "麦克风权限被拒绝，无法进行语音操作", Toast.LENGTH_SHORT).show();
            }
        }
    }


    //视频方向创建
    private VideoCapturer createVideoCapturer() {
        // Returns null when no camera can be opened; handleCreate passes that null on, and the
        // connection is still built, receive-only.
        VideoCapturer videoCapturer=createCameraCapturer(new Camera1Enumerator(true));
        if (videoCapturer==null){
            Log.d("WsCarVideo","Failed to open camera");
            return null;
        }
        return videoCapturer;
    }
    //视频摄像头选择
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator){
        // Front-facing cameras are tried first, then the others, and the first capturer that is
        // created wins; null if none can be created.
        final String[] deviceName= enumerator.getDeviceNames();

        //首先尝试前置
        Log.d("WsCarVideo","Looking for front facing cameras.");
        for (String device :
                deviceName) {
            if (enumerator.isFrontFacing(device)){
                Log.d("WsCarVideo","Creating front facing camera capturer.");
                VideoCapturer videoCapturer=enumerator.createCapturer(device,null);

                if (videoCapturer!=null){
                    return videoCapturer;
                }
            }
        }
        //尝试其他
        Log.d("WsCarVideo","Looking for other cameras.");
        for (String device :
                deviceName) {
            if (!enumerator.isFrontFacing(device)){
                Log.d("WsCarVideo","Creating other camera capturer.");
                VideoCapturer videoCapturer=enumerator.createCapturer(device,null);

                if (videoCapturer!=null){
                    return videoCapturer;
                }
            }
        }
        return null;
    }
    //IceServer获取
    protected List<PeerConnection.IceServer>  IceServersFromPCConfigJSON(String pcConfig)
    {
        // Expects {"iceServers":[{ "urls": string or array, "username"?, "credential"? }]}. Each
        // URL string becomes one IceServer sharing its entry's username and password, and
        // non-string array items are skipped. For example, urls ["stun:a","turn:b"] with username
        // "u" gives two servers, both with "u". A parse error part way returns the servers
        // collected so far.
        List<PeerConnection.IceServer> ret = new ArrayList<>();

        try
        {
            JSONObject json = new JSONObject(pcConfig);
            JSONArray servers = json.getJSONArray("iceServers");

            for(int i=0;i<servers.length();i++)
            {
                JSONObject server = servers.getJSONObject(i);
                String credential = "";//密码
                if (server.has("credential"))
                    credential = server.getString("credential");
                String username = "";//用户名
                if (server.has("username"))
                    username = server.getString("username");
                Object url = server.get("urls");
                if (url instanceof String)
                {
                    ret.add(PeerConnection.IceServer.builder(server.getString("urls"))
                            .setUsername(username)
                            .setPassword(credential)
                            .createIceServer());
                }
                else if (url instanceof JSONArray)
                {
                    JSONArray array = (JSONArray)url;

                    if (array.length() > 0)
                    {
                        for(int j=0;j<array.length();j++)
                        {
                            Object u = array.get(j);

                            if (u instanceof String)
                            {
                                ret.add(PeerConnection.IceServer.builder(u.toString())
                                        .setUsername(username)
                                        .setPassword(credential)
                                        .createIceServer());
                            }
                        }
                    }
                }
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Stops the race, formats the lap from startTime and submits it, then removes the pending
     * ticker post.
     */
    public void stopRace() {
        racing = false;
        topendTime = System.currentTimeMillis();
        long elapsedTime = topendTime - startTime;
        String formattedTime = formatDuration(elapsedTime);
        Submitscores(formattedTime);
        raceHandler.removeCallbacks(raceTimeUpdateRunnable);

    }
    /**
     * Formats milliseconds as minutes, seconds and milliseconds. For example, 125007 ms is 125 s,
     * giving 2 minutes, 5 seconds and 7 ms, or "02:05:007". Minutes are not capped at 59.
     */
    private String formatDuration(long durationMillis) {
        long seconds = durationMillis / 1000;
        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;
        long remainingMilliseconds = durationMillis % 1000;
        return String.format("%02d:%02d:%03d", minutes, remainingSeconds, remainingMilliseconds);
    }

    /**
     * Both start stamps get the current time, and the ticker is posted at once so the display
     * starts at 00:00:000.
     */
    public void startRace() {
        racing = true;
        startTime = System.currentTimeMillis();
        raceStartTime = System.currentTimeMillis();
        raceHandler.post(raceTimeUpdateRunnable);

    }

    // 使用帮助类初始化 MQTT 并订阅主题
    private void initializeMqttClient() {
        // The gift topic is subscribed here for every session; a race topic is added later by
        // getVehicleControlSettings when car_category is 1.
        mqttHelper = new MqttHelper(getApplicationContext());
        mqttHelper.connect();
        mqttHelper.subscribe(
                "gift_notificationsW",
                this::handleGiftMessage
        );
    }

    /**
     * Clearing the field makes the repeated teardown calls and publishGiftNotification no-ops
     * afterwards.
     */
    private void disconnectMqttClient() {
        if (mqttHelper != null) {
            mqttHelper.disconnect();
            mqttHelper = null;
        }
    }

    /**
     * Race messages: the payload is lower-cased and "detected" is matched. The first detection
     * starts a race. Each later one stops it, which submits the lap, and starts the next, so every
     * crossing after the first closes one lap and opens another. Any other payload is shown as a
     * toast.
     */
    private void handleMqttMessage(Mqtt5Publish message) {
        String payload = new String(message.getPayloadAsBytes(), StandardCharsets.UTF_8);
        runOnUiThread(() -> {
            // 更新 UI 或触发其他逻辑
            Log.d("mqtt",payload.toLowerCase());
            switch (payload.toLowerCase()) {
                case "detected":
                    if (!raceStarted) {
                        startRace();
                        raceStarted = true;
                        Toast.makeText(this, "竞速开始", Toast.LENGTH_SHORT).show();
                    }else{
                        stopRace();
                        raceStarted = false;
                        startRace();
                        raceStarted = true;
                    }
                    break;

                default:
                    Toast.makeText(this, "官方消息: " + payload, Toast.LENGTH_SHORT).show();
                    break;
            }
        });
    }

    /**
     * Shows a 15-second countdown dialog in share_a mode. On reaching zero it marks the dialog
     * handled and safeDismissDialog tears down the session. Report fault sends a fault report
     * whose response also tears down. Continue dismisses the dialog and starts payment through
     * payStatus.
     */
    private void showBlackScreenDialog(){
        // 我的黑屏处理
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_black_screen, null);
        TextView titleTextView = dialogView.findViewById(R.id.dialog_title);
        TextView countdownTextView = dialogView.findViewById(R.id.dialog_countdown);
        Button reportFaultButton = dialogView.findViewById(R.id.btn_report_fault);
        Button continueButton = dialogView.findViewById(R.id.btn_continue_test);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WsCarVideo.this, R.style.CustomDialog);
        builder.setView(dialogView);
        dialog = builder.create();
        // Only the buttons or the countdown close this dialog, since outside touches are ignored
        // and back is empty in onBackPressed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 这里是对话框被关闭时要执行的代码
                Log.d("Dialog1111111111", "Dialog was dismissed.");
                // A dismiss from elsewhere, such as setupDialogDismissLogic replacing the dialog,
                // starts payment unless the dialog was already handled.
                if (!blackScreenHandled){
                    payStatus(serialNumber);
                }
            }
        });

        // A one-element array so the runnable can decrement it; the value shown goes 15, 14 ... 1,
        // then teardown on the next tick.
        final int[] countdown = {15};
        Handler dialogCountdownHandler = new Handler();

        dialogCountdownHandler.post(new Runnable() {
            @Override
            public void run() {
                if (countdown[0] > 0) {
                    countdownTextView.setText(String.valueOf(countdown[0]));
                    countdown[0]--;
                    dialogCountdownHandler.postDelayed(this, 1000);  // 每秒更新一次
                } else {
                    // After continue, the countdown keeps ticking. When it reaches zero the dialog
                    // is no longer showing, so safeDismissDialog only logs and the session goes
                    // on.
                    blackScreenHandled = true;
                    // 倒计时结束，关闭对话框并退出
                    safeDismissDialog(dialog);
                }
            }
        });


        // The dialog stays open while the report is in flight, so the countdown can still tear
        // down first if the response is slow.
        reportFaultButton.setOnClickListener(v -> {
            SubmitFaultReport(serialNumber);
            blackScreenHandled = true;

        });

        continueButton.setOnClickListener(v -> {
            dialog.dismiss();

            payStatus(serialNumber);
            blackScreenHandled = true;

        });
    }
    /**
     * The teardown runs only when the dialog is still showing. This is how a countdown that ends
     * after the user pressed continue is told apart from a real timeout.
     */
    private void safeDismissDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
                // 停止播放并销毁播放器
                Log.e("DialogDismiss", "关闭对话框");

                // Same teardown order as the close button: free the vehicle, stop both players,
                // stop the status poll, close the socket and MQTT, finish.
                updateVehicleStatus(serialNumber, "2");
                if (mediaManager != null) {
                    mediaManager.stopTalkByDoubleDirection();
                    mediaManager.stopPlay();
                    mediaManager.destroyPlay();
                }
                handler.removeCallbacks(checkAndCompleteOrderRunnable);
                if (secondMediaManager != null) {
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                }
                client.closeConnection();
                disconnectMqttClient();
                finish();
            } catch (IllegalArgumentException e) {
                Log.e("DialogDismiss", "Error dismissing dialog", e);
            }
        } else {
            Log.e("DialogDismiss", "Error");
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Posts the lap time for this serial. isSubmitting is cleared on both the response and the
     * error, so a failed post does not block later laps.
     */
    private void Submitscores(String lapTime) {
        // 避免重复提交
        if (isSubmitting) return;
        isSubmitting = true;
        // 准备要发送的数据
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("lap_time", lapTime);

        // 使用ApiService发送请求
        apiService.postRequest("user/top/Submitscores.php", params, response -> {
            isSubmitting = false;
            Log.d("UpdateStatuss", "Response: " + response);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");

                Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            isSubmitting = false;
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
        });
    }
    /**
     * Every outcome ends the activity: a parsed response runs the teardown inline, and a parse or
     * network error calls autoConfirmActions.
     */
    private void SubmitFaultReport(@Nullable String serial_number) {
        // 准备要发送的数据
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serial_number); // 使用传递进来的serial_number参数
        params.put("fault_reason", "画面黑屏");

        // 使用ApiService发送请求
        apiService.postRequest("user/FaultReport/SubmitFaultReport.php", params, response -> {
            Log.d("UpdateStatuss", "Response: " + response);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");
                Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();

                // The vehicle is only marked free while this session still controls it.
                if (stillInControl) {
                    //先关闭车辆
                    updateVehicleStatus(serial_number, "2");
                }
                if (mediaManager != null) {
                    mediaManager.stopTalkByDoubleDirection();
                    mediaManager.stopPlay();
                    mediaManager.destroyPlay();
                }
                if (secondMediaManager != null) {
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                }
                client.closeConnection();
                disconnectMqttClient();
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                autoConfirmActions();
            }
        }, error -> {
            autoConfirmActions();
        });
    }

    /**
     * Posts a status for the serial. Status "2" responses are only logged. A status "1" response
     * must carry image_device_serial, driver_type, topic, bk_image_device_serial and bind_site, or
     * parsing stops with a logged error. It starts the main video, the rear view and the control
     * layout. car_type must already be set, which holds because getVehicleControlSettings assigns
     * it before calling here.
     */
    private void updateVehicleStatus(String serialNumber, String status) {
        // 准备要发送的数据
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("status", status);

        // 使用ApiService发送请求
        apiService.postRequest("user/car/UpdateVehicleStatus.php", params, response -> {
            Log.d("UpdateStatus", "Response: " + response);
            try {
                // 解析JSON响应
                if (Objects.equals(status, "1")) {
                    JSONObject jsonResponse = new JSONObject(response);
                    JSONObject data = jsonResponse.getJSONObject("data");

                    // 获取data对象中的各个字段的值
                    String imageDeviceSerial = data.getString("image_device_serial");
                    int driverType = data.getInt("driver_type");
                    topic = data.getString("topic");
                    bk_image_device_serial = data.getString("bk_image_device_serial");
                    bindSite = data.getString("bind_site");
                    // An empty image serial leaves the screen without main video and skips WebRTC
                    // setup.
                    if (!imageDeviceSerial.isEmpty()) {
                        devId = imageDeviceSerial;
                        peerid = imageDeviceSerial;
                        initVideoComponents(); //初始化视频组件
                        Log.d("UpdateStatus", "Received image_device_serial: " + devId);
                    }
                    // Mirrors the rear button's rule: 26 characters goes to RearCameraManager on
                    // dvsVideoSurface, 12 characters goes to a second DeviceManager monitor, and
                    // rearCameraShown starts true so the button's first click hides it.
                    if (!bk_image_device_serial.isEmpty()) {
                        rearCameraShown = true;
                        btn_bk.setTextColor(Color.parseColor("#FF8247"));
                        if (bk_image_device_serial.length()==26) {
                            rearCameraManager.connect(bk_image_device_serial);
                            dvsVideoSurface.setVisibility(View.VISIBLE);
                        } else {
                            if (bk_image_device_serial.length()==12) {
                                secondVideoContainer.setVisibility(View.VISIBLE);
                                initSecondMonitor();
                            }
                        }
                    }
                    // Only driver_type 0 gets controls. car_type 1 switches commands to the topic,
                    // sends OM with direction_mid as a centre command and adds the stick
                    // joysticks. car_types 3, 4 and 5 get the image joysticks and lose the gear
                    // and light buttons. Any other driver_type closes the command socket.
                    if (driverType == 0) {
                        if (car_type==1) {
                            commandTarget = topic;
                            client.sendMessage("+F+" + commandTarget + "+OM#" + on_directionValue + "-");
                            Log.d("getVehicleControls: ", "发送数据" + "+F+" + commandTarget + "+OM#" + on_directionValue + "-");
                            addJoystick();
                        }
                        if (car_type==3||car_type==5||car_type==4) {
                            joystickHandler = new JoystickHandler();
                            addwjJoystick();
                            btn_height.setVisibility(View.GONE);
                            btn_led.setVisibility(View.GONE);
                            btn_spled.setVisibility(View.GONE);
                        }
                    }else{
                        client.closeConnection();
                    }
                } else {
                    if (Objects.equals(status, "2")) {
                        Log.d("UpdateStatus", "Response: " + response);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
            }
        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
            if (error.networkResponse != null) {
                Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
            }
        });
    }

    /**
     * Starts a paid reservation. On code 200 it starts the countdown from expireTime seconds and
     * stores order_number as order_id; other codes only toast. startCountdown runs before order_id
     * is set, but its first tick is a second later, so the id is in place by the time the
     * countdown can end.
     */
    private void payStatus(String serialNumber) {
        // 准备要发送的数据
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);

        // 使用ApiService发送请求
        apiService.postRequest("user/car/DriveReservationManager.php", params, response -> {
            Log.d("UpdateStatus", "Response: " + response);
            try {
                // 解析JSON响应
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");
                if (code == 200) {
                    JSONObject data = jsonResponse.getJSONObject("data");
                    String expireTime = data.getString("expireTime");
                    //开始倒计时

                    startCountdown(Integer.parseInt(expireTime));

                    order_id = data.getString("order_number");
                } else {
                    Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
            }
        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
            if (error.networkResponse != null) {
                Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
            }
        });
    }

    /**
     * Called after the monitor login succeeds in share mode. On code 200 it stores order_id; any
     * failure, parse error or network error tears the session down, so share mode cannot continue
     * without an order.
     */
    private void CreateSharedVehicleOrder(@Nullable String serialNumber) {
        Map<String, String> params = new HashMap<>();
        Log.d("UpdateStatuss", "Response: " + serialNumber);
        params.put("serial_number", serialNumber);

        apiService.postRequest("user/Order/CreateSharedVehicleOrder.php", params, response -> {
            Log.d("UpdateStatuss", "Response: " + response);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");

                if (code == 200) {
                    order_id = jsonResponse.getString("order_id");
                } else {
                    Toast.makeText(this, jsonResponse.getString("msg"), Toast.LENGTH_SHORT).show();
                    autoConfirmActions();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                autoConfirmActions();
            }
        }, error -> autoConfirmActions());
    }

    /**
     * With order_id "0" there is nothing to settle, so it tears down at once. Otherwise the
     * server's reply is handled on the UI thread: 200 shows the completion dialog and other codes
     * show an error dialog, and both lead to teardown. A network error is only logged, so the
     * activity stays open.
     */
    private void CompleteOrder(@Nullable String orderId, @NonNull String payType) {
        // 检查是否需要发起API请求
        if (!Objects.equals(orderId, "0")) {
            Map<String, String> params = new HashMap<>();
            params.put("order_id", orderId);
            params.put("pay", payType);

            apiService.postRequest("user/Order/CompleteOrder.php", params, response -> {
                Log.d("UpdateStatus", "结束订单Response: " + response);

                runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.getInt("code");

                        if (code == 200) {
                            handleSuccessResponse(jsonResponse, payType);
                        } else {
                            handleErrorResponse(jsonResponse.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
                    }
                });
            }, error -> {
                Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                if (error.networkResponse != null) {
                    Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
                }
            });
        } else {
            autoConfirmActions();
        }
    }

    /**
     * Shows the server's msg under the drive-complete title; the pay type is not used here.
     */
    private void handleSuccessResponse(JSONObject jsonResponse, String payType) throws JSONException {
        String message = jsonResponse.getString("msg");

        ifActivityActiveShowDialog(getString(R.string.drive_complete), message);
    }

    private void handleErrorResponse(String errorMessage) {
        // 显示错误信息给用户
        ifActivityActiveShowDialog("错误", errorMessage);
    }

    /**
     * Does nothing once the activity is finishing or destroyed. Sure runs the teardown; the copy
     * button dismisses and fetches the app link, which tears down after copying. Back cannot
     * cancel it.
     */
    private void ifActivityActiveShowDialog(String title, String message) {
        // 检查活动是否仍在运行
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.sure, (dialog, which) -> autoConfirmActions())
                    .setNegativeButton(R.string.copy_app_link, (dialog, which) -> {
                        dialog.dismiss();
                        copyAppLink();
                    })
                    .setCancelable(false);
            setupDialogDismissLogic(builder);
        }
    }
    // 设置对话框的显示和自动关闭逻辑
    private void setupDialogDismissLogic(AlertDialog.Builder builder) {
        // Any dialog held in the shared field is dismissed first. That can be the black-screen
        // dialog, whose dismiss listener starts payment when it was not yet handled.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Teardown runs on its own after 10 seconds unless the new dialog is dismissed first; the
        // dismiss listener removes the pending call.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable dismissRunnable = this::autoConfirmActions;
        handler.postDelayed(dismissRunnable, 10000); // 10秒后自动调用 autoConfirmActions

        if (!isFinishing() && !isDestroyed()) {
            dialog = builder.create();
            dialog.setOnDismissListener(d -> handler.removeCallbacks(dismissRunnable));
            dialog.show();
        } else {
            // 处理活动已经不在前台的情况
            Log.e("DialogError", "Attempt to show dialog after activity not valid");
        }
    }

    /**
     * Asks the server whether the order has run out. Code 400 means it ended: a dialog shows the
     * duration in minutes, with takeover wording when control was lost, and both its button and a
     * 10-second timer run the teardown. Other codes are ignored. The 2-second poll keeps calling
     * this until a teardown removes it.
     */
    private void CheckAndCompleteOrder(@Nullable String orderId) {
        Map<String, String> params = new HashMap<>();
        params.put("order_id", orderId);

        apiService.postRequest("user/Order/CheckAndCompleteOrder.php", params, response -> {
            Log.d("UpdateStatus", "Response: " + response);
            try {
                // 解析JSON响应
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");
                if (code == 400) {
                    int duration = jsonResponse.getInt("duration");
                    String msg = jsonResponse.getString("msg");
                    String dialogMessage;

                    if (stillInControl) {
                        dialogMessage = "本次驾驶时长: " + duration + " 分钟  " + jsonResponse.getString("msg");
                    } else {
                        dialogMessage = "车辆已被车主接管，已自动停止驾驶。本次驾驶时长: " + duration + " 分钟  " + jsonResponse.getString("msg");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("驾驶完成")
                            .setMessage(dialogMessage)
                            .setPositiveButton("确定", (dialog, which) -> autoConfirmActions())
                            .setCancelable(false);
                    builder.show();

                    // 启动一个 Handler 来控制自动确认
                    Handler dialogHandler = new Handler(Looper.getMainLooper());
                    // The auto-confirm fires after 10 seconds whether or not the user pressed the
                    // button, since the dismiss listener is attached to the builder after show.
                    Runnable dismissRunnable = this::autoConfirmActions;
                    dialogHandler.postDelayed(dismissRunnable, 10000); // 10秒后自动确认
                    builder.setOnDismissListener(dialog -> dialogHandler.removeCallbacks(dismissRunnable));
                } else {
                    String errorMessage = jsonResponse.getString("msg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
            }
        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
            if (error.networkResponse != null) {
                Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
            }
        });
    }

    /**
     * The shared teardown. The poll and countdown are removed first so no new requests start. The
     * vehicle is freed only while still in control. Then both players stop, the socket and MQTT
     * close, and the activity finishes. Several paths can reach it, and each call repeats these
     * steps.
     */
    private void autoConfirmActions() {
        handler.removeCallbacks(checkAndCompleteOrderRunnable);  // 停止定时任务
        countdownHandler.removeCallbacks(countdownRunnable);
        if (stillInControl) {
            updateVehicleStatus(serialNumber, "2");  // 执行更新车辆状态
        }
        if (mediaManager != null) {
            mediaManager.stopTalkByDoubleDirection();
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }
        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }
        client.closeConnection();
        disconnectMqttClient();
        finish();  // 执行关闭活动操作
    }
    /**
     * Back does nothing, so a session ends only through the close button, a dialog or a timer that
     * runs the teardown.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Fetches the version info. On success it copies apk_url to the clipboard and tears down. A
     * false success flag or a parse or network error only toasts, leaving the screen open.
     */
    public void copyAppLink() {
        apiService.getRequest("api/check_version.php", response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.getBoolean("success")) {
                    // 提取URL并复制到剪贴板
                    String appUrl = jsonResponse.getString("apk_url");
                    copyToClipboard(appUrl);
                    autoConfirmActions();
                } else {
                    // 处理API错误响应
                    Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }, error -> {
            // 处理网络错误
            Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        });
    }

    // 辅助方法：复制到剪贴板
    private void copyToClipboard(String text) {
        // Replaces the primary clip with the link under its label.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("下载链接", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.copy_link_success, Toast.LENGTH_SHORT).show();
    }

    // 开始倒计时逻辑
    private void startCountdown(int totalSeconds) {
        // endTime is absolute wall-clock time. For example, totalSeconds 1800 gives now +
        // 1,800,000 ms. The multiplication is int, so values above 2147483 seconds overflow.
        endTime = System.currentTimeMillis() + (totalSeconds * 1000);
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }
    /**
     * Each tick recomputes the remaining time from endTime, so late ticks do not build up drift.
     * For example, 3,725,400 ms left is 3725 s, shown as "01:02:05". At zero or below it stops
     * posting and ends the order.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long timeLeft = endTime - currentTime;
            if (timeLeft > 0) {
                int secondsRemaining = (int) (timeLeft / 1000);
                int hours = secondsRemaining / 3600;
                int minutes = (secondsRemaining % 3600) / 60;
                int seconds = secondsRemaining % 60;
                String timeRemaining = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                timerTextView.setText(timeRemaining);
                Log.d("Countdown", "Remaining Time: " + secondsRemaining + " minutes");
                countdownHandler.postDelayed(this, 1000);
            } else {
                onCountdownFinished(); // 倒计时结束执行方法
            }
        }
    };
    // 倒计时结束后结束订单
    private void onCountdownFinished() {
        // Settles the order with pay type "a"; CompleteOrder's dialog or its "0" shortcut then
        // ends the session.
        Log.d("Countdown", "倒计时结束，执行命令！");
        CompleteOrder(order_id,"a");
        // 倒计时结束后停止执行新的任务
        countdownHandler.removeCallbacks(countdownRunnable);
    }
    /**
     * Used in share_a mode on close. End order settles with pay type "a" and then dismisses.
     * Change vehicle frees the car and tears down without settling the order.
     */
    private void showCustomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_custom, null);

        builder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.dialog_title);
        title.setText(R.string.select_action);  // 设置对话框标题
        TextView message = dialogView.findViewById(R.id.dialog_message);
        message.setText(R.string.select_you_action);  // 设置对话框内容

        AlertDialog dialog = builder.create();
        dialog.show();
        Button btnEndOrder = dialogView.findViewById(R.id.btn_end_order);
        btnEndOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompleteOrder(order_id,"a");
                dialog.dismiss();
            }
        });
        Button btnChangeVehicle = dialogView.findViewById(R.id.btn_change_vehicle);
        btnChangeVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVehicleStatus(serialNumber,"2");
                // 检查 mediaManager 是否为 null
                if (mediaManager != null) {
                    // 如果 mediaManager 不是 null，则执行停止和销毁操作
                    mediaManager.stopTalkByDoubleDirection();
                    mediaManager.stopPlay();
                    mediaManager.destroyPlay();
                }
                handler.removeCallbacks(checkAndCompleteOrderRunnable);
                // 检查 secondMediaManager 是否为 null
                if (secondMediaManager != null) {
                    // 如果 secondMediaManager 不是 null，则执行停止和销毁操作
                    secondMediaManager.stopPlay();
                    secondMediaManager.destroyPlay();
                }
                client.closeConnection();
                disconnectMqttClient();
                finish();
            }
        });
    }
    /**
     * GET with the serial and the current order_id. All listed keys are required, or the update is
     * skipped with a log. It updates speed, status, voltage and battery. While still in control,
     * outside my_car mode, a start_status of "false" marks the session as taken over once and
     * settles the order with pay type "a".
     */
    private void VehicleStatusManager(@Nullable String serialNumber) {
        String url = "user/car/VehicleStatusManager.php?serial_number=" + serialNumber+"&order_id="+order_id;

        apiService.getRequest(url, response -> {
            Log.d("showBillingRuleDialog: ", response);
            try {
                Log.d("show: ", response);
                JSONObject jsonResponse = new JSONObject(response);

                String status = jsonResponse.getString("status");
                String voltage = jsonResponse.getString("voltage");
                String longitude = jsonResponse.getString("longitude");
                String latitude = jsonResponse.getString("latitude");
                String start_status = jsonResponse.getString("start_status");
                String speed = jsonResponse.getString("speed");
                int batteryLevel = jsonResponse.getInt("batteryLevel");

                TextView btn_start_name = findViewById(R.id.btn_start_name);
                TextView btn_voltage_name = findViewById(R.id.btn_voltage_name);
                TextView btn_battery_name = findViewById(R.id.btn_battery_name);
                TextView btn_battery = findViewById(R.id.btn_battery);
                TextView btn_start = findViewById(R.id.btn_start);
                TextView btn_voltage = findViewById(R.id.btn_voltage);
                TextView speeds = findViewById(R.id.speed);

                // The views are looked up on each response; if any is missing the whole update is
                // skipped.
                if (btn_start_name == null || btn_voltage_name == null
                        || btn_battery_name == null || btn_battery == null
                        || btn_start == null || btn_voltage == null || speeds == null) {

                    // 处理其中任何一个为 null 的情况
                    Log.e("VehicleStatusManager", "One or more views are null.");
                    return;
                }

                speeds.setText(speed);
                btn_battery_name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/iconfont.ttf"));
                if (stillInControl) {
                    if (!Objects.equals(type, "my_car")) {
                        if (start_status.equals("false")) {
                            stillInControl = false;
                            Toast.makeText(this, "车辆已被接管", Toast.LENGTH_SHORT).show();
                            CompleteOrder(order_id, "a");
                        }
                    }
                }
                // The status text for an unconnected vehicle greys the icons and leaves the
                // battery glyph unchanged.
                if (status.equals("未连接")) {
                    btn_start.setTextColor(Color.parseColor("#BEBEBE"));
                    btn_voltage.setTextColor(Color.parseColor("#BEBEBE"));
                    btn_battery.setTextColor(Color.parseColor("#BEBEBE"));
                }else{
                    btn_start.setTextColor((Color.parseColor("#2aa515")));
                    btn_battery.setTextColor(Color.parseColor("#3F51B5"));

                    // 根据电池电量设置颜色和图标
                    String iconCode;
                    // Tiers: 80 and above is full and green; 60–79, 40–59 and 20–39 are orange
                    // with three-quarter, half and quarter glyphs; below 20 is empty and red. For
                    // example, 65 gives the three-quarter glyph in orange.
                    if (batteryLevel >= 80) {
                        iconCode = "\ue689"; // 满格
                        btn_battery.setTextColor(Color.GREEN); // 绿色
                    } else if (batteryLevel >= 60) {
                        iconCode = "\ue688"; // 3/4
                        btn_battery.setTextColor(Color.parseColor("#FFA500")); // 橙色
                    } else if (batteryLevel >= 40) {
                        iconCode = "\ue687"; // 1/2
                        btn_battery.setTextColor(Color.parseColor("#FFA500")); // 橙色
                    } else if (batteryLevel >= 20) {
                        iconCode = "\ue686"; // 1/4
                        btn_battery.setTextColor(Color.parseColor("#FFA500")); // 橙色
                    } else {
                        iconCode = "\ue685"; // 空电池
                        btn_battery.setTextColor(Color.RED); // 红色
                    }
                    btn_battery.setText(iconCode);
                }


                // The labels are written even when the vehicle is unconnected.
                btn_start_name.setText(status);
                btn_voltage_name.setText(voltage + " V");
                btn_battery_name.setText(String.valueOf(batteryLevel) + " %");



            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
        });
    }
    /**
     * Posts the topic and reads showDetail and textIsDisplay from the top level, the rest from
     * data; a missing key aborts everything after it. For car_type 1 it starts the 2-second poll,
     * stores throttle_max for addJoystick and parses the channel strings. It ends by marking the
     * vehicle in use, which starts video and controls.
     */
    private void getVehicleControlSettings(String topic) {
        // 准备要发送的数据
        Map<String, String> params = new HashMap<>();
        params.put("topic", topic);

        // 使用ApiService发送请求
        apiService.postRequest("user/car/getVehicleControlSettings.php", params, response -> {
            Log.d("UpdateStatus", "Response: " + response);
            try {
                // 解析JSON响应
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject data = jsonResponse.getJSONObject("data");
                String showDetail = jsonResponse.getString("showDetail");
                int textIsDisplay = jsonResponse.getInt("textIsDisplay");
                // The bottom hint appears only for textIsDisplay 1; otherwise it keeps its layout
                // default.
                if (textIsDisplay == 1) {
                    bottomCenterText.setVisibility(View.VISIBLE);
                    bottomCenterTextDetail.setText(showDetail);
                }


                car_type = data.getInt("car_type");
                throttleValue_max = data.getInt("throttle_max");
                on_directionValue = data.getInt("direction_mid");
                car_category = data.getInt("car_category");
                car_id = data.getString("car_id");
                String hhh = data.getString("hhh");
                String ch1 = data.getString("ch1");
                String ch2 = data.getString("ch2");
                String ch3 = data.getString("ch3");
                String ch4 = data.getString("ch4");
                String ch5 = data.getString("ch5");
                cooldown = data.getInt("cooldown");
                bulletChannel = data.getString("bullet_channel");
                int isDisplay = data.getInt("is_display");

                if (isDisplay == 1) launchButtonLy.setVisibility(View.VISIBLE);
                // Race mode subscribes to car_id as a second topic on the same MQTT helper and
                // shows the lap display.
                if (car_category == 1) {
                    Log.d("getVehicleControls: ", "竞速模式-");
                    Log.d("getVehicleControls: ", String.valueOf(car_id));
                    mqttTopic = car_id;
                    Log.d("getVehicleControls: ", mqttTopic);
                    mqttHelper.subscribe(mqttTopic, this::handleMqttMessage);
                    btn_top.setVisibility(View.VISIBLE);
                    btn_topname.setVisibility(View.VISIBLE);
                }
                    if (car_type == 3) {
                        Log.d("getVehicleControls: ", "挖机-");
                    } else if (car_type == 1) {
                    // 一键启动任务
                    handler.post(checkAndCompleteOrderRunnable);

                    // 获取 SharedPreferences
                    SharedPreferences     sharedPrefs = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
                    // addJoystick reads this key back to set the initial throttle position.
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("throttleValue_max", throttleValue_max);
                    editor.apply();
                    // Each string uses the "name#max-min#enabled" format handled by
                    // parseAndAssign.
                    parseAndAssign("hhh", hhh);
                    parseAndAssign("ch1", ch1);
                    parseAndAssign("ch2", ch2);
                    parseAndAssign("ch3", ch3);
                    parseAndAssign("ch4", ch4);
                    parseAndAssign("ch5", ch5);
                }
                    // Runs for every car type; the status "1" response relies on car_type having
                    // been assigned above.
                    updateVehicleStatus(topic, "1");

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("UpdateStatus", "Failed to parse the response: " + e.getMessage());
            }
        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
            if (error.networkResponse != null) {
                Log.e("UpdateStatus", "Status Code: " + error.networkResponse.statusCode);
            }
        });
    }
    /**
     * Parses "name#max-min#enabled", where the first number is the maximum. For example,
     * "ch1#2500-500#true" sets C2_max = 2500 and C2_min = 500 and shows the first seekbar. Only
     * fields hhh and ch1–ch4 change state.
     */
    private void parseAndAssign(String fieldName, String dataString) {
        String[] parts = dataString.split("#");
        // Any other part count, or a range without exactly one dash, is reported as invalid and
        // leaves the defaults.
        if (parts.length == 3 && parts[1].split("-").length == 2) {
            String name = parts[0];  // 通道名称
            String[] range = parts[1].split("-");  // 解析范围
            int max = Integer.parseInt(range[0]);  // 最大值
            int min = Integer.parseInt(range[1]);  // 最小值
            // Boolean.parseBoolean is true only for "true", ignoring case; any other text counts
            // as disabled.
            boolean enabled = Boolean.parseBoolean(parts[2]);  // 是否启用
            if (enabled) {
                System.out.println(name + " is enabled.");
                // 根据字段名设置相应的变量
                if (fieldName.equals("hhh")) {
                    HH_min = min;
                    HH_max = max;
                }
                if (fieldName.equals("ch1")) {
                    btn_CH1.setVisibility(View.VISIBLE);
                    seekBarCH1.setVisibility(View.VISIBLE);
                    C2_min = min;
                    C2_max = max;
                }
                if (fieldName.equals("ch2")) {
                    seekBarCH2.setVisibility(View.VISIBLE);
                    btn_CH2.setVisibility(View.VISIBLE);
                    C3_min = min;
                    C3_max = max;
                }
                if (fieldName.equals("ch3")) {
                    btn_qq.setVisibility(View.VISIBLE);
                    C4_min = min;
                    C4_max = max;
                }
                if (fieldName.equals("ch4")) {
                    btn_hq.setVisibility(View.VISIBLE);
                    C5_min = min;
                    C5_max = max;
                }
            } else {
                System.out.println(name + " is disabled.");
            }
        } else {
            System.out.println("Invalid format for " + fieldName);
        }
    }
    /**
     * Builds the car_type 1 layout: a vertical throttle stick on the left, a horizontal steering
     * stick on the right, and a throttle-limit seekbar with its value label at the bottom left,
     * all added to rootLayout. The sizes come from display metrics.
     */
    private void addJoystick() {
        // 获取屏幕宽度和高度
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Height is 67% of the screen height and width is the larger of 25% of the width or 100
        // dp. On 2400x1080 at density 3 that is 723 px high and max(600, 300) = 600 px wide, so
        // the vertical stick is 300x723 and the horizontal one 620x361.
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // 计算摇杆尺寸
        int leftJoystickHeight = (int)(screenHeight * 0.67);
        int leftJoystickWidth = Math.max((int)(screenWidth * 0.25), (int)(100 * getResources().getDisplayMetrics().density));
        // 创建垂直Joystick
        JoystickView verticalJoystickView = new JoystickView(this, JoystickView.Direction.VERTICAL, R.drawable.qc_joystick_base, R.drawable.qc_joystick_knob);
        FrameLayout.LayoutParams verticalParams = new FrameLayout.LayoutParams(leftJoystickWidth / 2, leftJoystickHeight);
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.LeftMargin);
        verticalParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        verticalParams.setMargins(leftMargin, 0, 0, 0);
        verticalJoystickView.setLayoutParams(verticalParams);
        verticalJoystickView.setBackgroundColor(Color.TRANSPARENT);

        // 创建水平Joystick
        JoystickView horizontalJoystickView = new JoystickView(this, JoystickView.Direction.HORIZONTAL, R.drawable.qc_joystick_bases, R.drawable.qc_joystick_knob);
        FrameLayout.LayoutParams horizontalParams = new FrameLayout.LayoutParams(leftJoystickWidth + 20, leftJoystickHeight / 2);
        horizontalParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        horizontalJoystickView.setLayoutParams(horizontalParams);
        horizontalJoystickView.setBackgroundColor(Color.TRANSPARENT);
        horizontalParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.right_margin), 0);  // 应用右边距
        horizontalJoystickView.setLayoutParams(horizontalParams);  // 更新布局参数
        horizontalJoystickView.setBackgroundColor(Color.TRANSPARENT);

        // 创建位于左下角的 SeekBar 数值文本
        TextView seekBarValueTextView = new TextView(this);
        seekBarValueTextView.setId(View.generateViewId()); // 分配一个唯一 ID
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        int textLeftMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_text_left_margin);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.seekbar_bottom_margin);
        seekBarValueTextView.setTextColor(Color.WHITE);  // 设置文字颜色为白色
        textParams.setMargins(textLeftMargin, 0, 0, bottomMargin);
        seekBarValueTextView.setLayoutParams(textParams);

        // 获取SharedPreferences
        SharedPreferences sharedPref = getSharedPreferences("VehicleSettings", MODE_PRIVATE);
        // 读取 throttleValue_max 的值，如果没有则默认为 0
        int defaultValue = sharedPref.getInt("throttleValue_max", 0);
        // Converts the stored value to progress as (value − 1500) * 100 / 500. For example, 2000
        // gives 100 and 1750 gives 50; this is the inverse of the * 5 + 1500 in
        // onStopTrackingTouch.
        int initialProgress = (defaultValue - 1500) * 100 / 500;  // 计算进度值

        // 创建并配置SeekBar
        SeekBar seekBar = new SeekBar(this);
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // SeekBar 宽度为屏幕宽度的1/3
        int seekBarWidth = screenWidth / 3;
        FrameLayout.LayoutParams seekBarParams = new FrameLayout.LayoutParams(
                seekBarWidth,                              // width
                FrameLayout.LayoutParams.WRAP_CONTENT       // height
        );
        seekBarParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // 与数值文本之间预留的间距
        int fingerSpaceHeight = 18;
        seekBarParams.setMargins(textLeftMargin + fingerSpaceHeight, 0, 0, bottomMargin);  // 从左下角向右侧扩展
        seekBar.setLayoutParams(seekBarParams);

        // 从SharedPreferences获取进度值
        seekBar.setProgress(initialProgress);
        seekBarValueTextView.setText(String.valueOf(initialProgress));
        // In the paid share modes the maximum equals the starting progress, so the driver can
        // lower the throttle limit but not raise it past the server value.
        if (Objects.equals(type, "share") || Objects.equals(type, "share_a")) {
            seekBar.setMax(initialProgress);  // 限制滑块最大值为当前进度值
        } else {
            seekBar.setMax(100);  // 设置正常的最大值
        }

        // 设置 SeekBar 的监听器，使其在调整时更新 TextView
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValueTextView.setText(String.valueOf(progress));  // 更新文本框
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            // On release, progress maps back as progress * 5 + 1500 (50 gives 1750) and is written
            // to the same preference key; getVehicleControlSettings writes the server value over
            // it at the next session start.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 计算最终的进度值
                int finalProgress = seekBar.getProgress() * 5 + 1500;
                // 打印最终的进度值
                Log.d("SeekBarFinal", "用户停止触摸，当前进度: " + finalProgress);
                SharedPreferences.Editor editor = seekBar.getContext().getSharedPreferences("VehicleSettings", MODE_PRIVATE).edit();
                editor.putInt("throttleValue_max", finalProgress);
                editor.apply();
            }
        });

        // Both sticks get the topic rather than commandTarget; for car_type 1 with driver_type 0
        // the two are equal by this point.
        verticalJoystickView.setSerialNumber(topic);
        horizontalJoystickView.setSerialNumber(topic);
        PreferenceManager.setRunnablePosted(this, false);
        rootLayout.addView(seekBarValueTextView);
        rootLayout.addView(seekBar);  // 将SeekBar添加到布局中
        rootLayout.addView(verticalJoystickView);
        rootLayout.addView(horizontalJoystickView);
    }
    /**
     * Builds the image joysticks for car_types 3, 4 and 5. Both share the joystickHandler created
     * just before and take ids 1 and 2 plus the topic. A 2x2 button grid is built too but attached
     * only for car_type 3.
     */
    private void addwjJoystick() {
        // Initialize display metrics to adjust joystick size
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Height is 48% of the screen and width is the larger of 20% of the width or 100 dp.
        int joystickHeight = (int) (screenHeight * 0.48);
        int joystickWidth = Math.max((int) (screenWidth * 0.2), (int) (100 * getResources().getDisplayMetrics().density));

        // Store resource IDs for easy mapping
        int joystickLeftBase, joystickLeftKnob, buttonUpResource, joystickRightBase, buttonDownResource, joystickRightKnob;
        // Joystick and button resources depend on car_type
        switch (car_type) {
            // Types 4 and 5 have their own stick images; every other type, including 3, uses the
            // default set.
            case 4:
                joystickLeftBase = R.drawable.joystick_base_a;
                joystickLeftKnob = R.drawable.joystick_knob_a;
                buttonUpResource = R.drawable.up;
                joystickRightBase = R.drawable.joystick_base_as;
                buttonDownResource = R.drawable.down;
                joystickRightKnob = R.drawable.joystick_knob_a;
                break;
            case 5:
                joystickLeftBase = R.drawable.joystick_base_b;
                joystickLeftKnob = R.drawable.joystick_knob_b;
                buttonUpResource = R.drawable.up;
                joystickRightBase = R.drawable.joystick_base_bs;
                buttonDownResource = R.drawable.down;
                joystickRightKnob = R.drawable.joystick_knob_b;
                break;
            default:
                joystickLeftBase = R.drawable.joystick_base_new;
                joystickLeftKnob = R.drawable.joystick_knob_new;
                buttonUpResource = R.drawable.up_new;
                joystickRightBase = R.drawable.joystick_bases_new;
                buttonDownResource = R.drawable.down_new;
                joystickRightKnob = R.drawable.joystick_knob_new;
                break;
        }

        // Layout Parameters for the left joystick
        FrameLayout.LayoutParams left_joystick_params = new FrameLayout.LayoutParams(
                joystickWidth,  // Width of the joystick
                joystickHeight  // Height of the joystick
        );
        left_joystick_params.gravity = Gravity.BOTTOM | Gravity.LEFT; // Bottom left positioning
        int leftMargin = getResources().getDimensionPixelSize(R.dimen.LeftMargin);
        ImageJoystickView leftJoystick = new ImageJoystickView(this, null, joystickLeftBase, joystickLeftKnob, joystickHandler, 1,topic);
        left_joystick_params.setMargins(leftMargin, 0, 0, 0);
        leftJoystick.setLayoutParams(left_joystick_params);

        // Layout Parameters for the right joystick
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.right_margin); // 获取右侧边距
        FrameLayout.LayoutParams right_joystick_params = new FrameLayout.LayoutParams(
                joystickWidth,  // Width of the joystick
                joystickHeight  // Height of the joystick
        );
        right_joystick_params.gravity = Gravity.BOTTOM | Gravity.RIGHT; // Bottom right positioning
        ImageJoystickView rightJoystick = new ImageJoystickView(this, null, joystickRightBase, joystickRightKnob, joystickHandler, 2,topic);
        right_joystick_params.setMargins(0, 0, rightMargin, 0); // Place on the right side
        rightJoystick.setLayoutParams(right_joystick_params);

        // Add the joysticks to the root layout
        PreferenceManager.setRunnablePosted(this, false);
        rootLayout.addView(leftJoystick);
        rootLayout.addView(rightJoystick);

        // Setup control buttons
        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams buttonsLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        buttonsLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        buttonsLayout.setLayoutParams(buttonsLayoutParams);

        int buttonSize = getResources().getDimensionPixelSize(R.dimen.buttonWidth);
        int buttonHeight = getResources().getDimensionPixelSize(R.dimen.buttonHeight);

        // Control button logic setup
        LinearLayout row1 = new LinearLayout(this);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams row1Params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        row1.setLayoutParams(row1Params);

        Button btn1 = new Button(this);
        btn1.setBackgroundResource(buttonUpResource);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(buttonSize, buttonHeight);
        // Margins are raw pixels, not dp, and the same params object is shared by all four
        // buttons.
        btnParams.setMargins(100, 10, 170, 50);  // 添加边距以增加按钮间的间距
        btn1.setLayoutParams(btnParams);

        Button btn2 = new Button(this);
        btn2.setBackgroundResource(buttonUpResource);
        btn2.setLayoutParams(btnParams);

        row1.addView(btn1);
        row1.addView(btn2);

        // Second row
        LinearLayout row2 = new LinearLayout(this);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setLayoutParams(row1Params);

        Button btn3 = new Button(this);
        btn3.setBackgroundResource(buttonDownResource);
        btn3.setLayoutParams(btnParams);

        Button btn4 = new Button(this);
        btn4.setBackgroundResource(buttonDownResource);
        btn4.setLayoutParams(btnParams);

        row2.addView(btn3);
        row2.addView(btn4);
        // Each button sends its channel at 1 (upper row) or 2 (lower row) on press and 0 on
        // release. The left buttons use ql and the right ones qr, always with the topic as target.
        btn1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 处理按钮1的按下事件
                        Log.d("ButtonEvent", "Button 1 Pressed");
                        client.sendMessage("+F+"+ topic +"+ql#1-");
                        return true;
                    case MotionEvent.ACTION_UP:
                        // 处理按钮1的释放事件
                        client.sendMessage("+F+"+ topic +"+ql#0-");
                        Log.d("ButtonEvent", "Button 1 Released");
                        v.performClick(); // 通常在这里调用 performClick
                        return true;
                }
                return false;
            }
        });

        btn2.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 处理按钮2的按下事件
                    Log.d("ButtonEvent", "Button 2 Pressed");
                    client.sendMessage("+F+"+ topic +"+qr#1-");
                    return true;
                case MotionEvent.ACTION_UP:
                    // 处理按钮2的释放事件
                    Log.d("ButtonEvent", "Button 2 Released");
                    client.sendMessage("+F+"+ topic +"+qr#0-");
                    v.performClick(); // 通常在这里调用 performClick
                    return true;
            }
            return false;
        });

        btn3.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 处理按钮3的按下事件
                    Log.d("ButtonEvent", "Button 3 Pressed");
                    client.sendMessage("+F+"+ topic +"+ql#2-");
                    return true;
                case MotionEvent.ACTION_UP:
                    // 处理按钮3的释放事件
                    Log.d("ButtonEvent", "Button 3 Released");
                    client.sendMessage("+F+"+ topic +"+ql#0-");
                    v.performClick(); // 通常在这里调用 performClick
                    return true;
            }
            return false;
        });

        btn4.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 处理按钮4的按下事件
                    client.sendMessage("+F+"+ topic +"+qr#2-");
                    Log.d("ButtonEvent", "Button 4 Pressed");
                    return true;
                case MotionEvent.ACTION_UP:
                    // 处理按钮4的释放事件
                    client.sendMessage("+F+"+ topic +"+qr#0-");
                    Log.d("ButtonEvent", "Button 4 Released");
                    v.performClick(); // 通常在这里调用 performClick
                    return true;
            }
            return false;
        });

        // Add rows to the parent layout
        buttonsLayout.addView(row1);
        buttonsLayout.addView(row2);
        if (car_type==3) {
            rootLayout.addView(buttonsLayout);
        }
    }

    /**
     * Produces 16-bit little-endian mono PCM of a full-scale sine. For example, 1 s at 8000 Hz and
     * 440 Hz gives 8000 samples, 16000 bytes and a period of about 18.18 samples.
     */
    private byte[] generateTestAudioData(int seconds, int sampleRate, double frequency) {
        int numSamples = seconds * sampleRate;
        double[] samples = new double[numSamples];
        byte[] audioData = new byte[numSamples * 2];
        for (int i = 0; i < numSamples; i++) {
            samples[i] = Math.sin(2 * Math.PI * i / (sampleRate / frequency));
        }
        int idx = 0;
        for (int i = 0; i < numSamples; i++) {
            double dVal = samples[i];
            // Scaling by 32767 keeps +1.0 inside the short range; the low byte is written first.
            short val = (short) ((dVal * 32767.0));
            audioData[idx++] = (byte) (val & 0x00ff);
            audioData[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        return audioData;
    }

    /**
     * Logs in to devId through DeviceManager. On success it starts the main monitor and, in share
     * mode, creates the shared order; a failure is only logged.
     */
    private void loginAndSetupMonitor() {
        // 登录监控设备
        DeviceManager.getInstance().loginDev(devId, new DeviceManager.OnDevManagerListener() {
            @Override
            public void onSuccess(String devId, int taskCode, Object result) {
                runOnUiThread(() -> {
                    Toast.makeText(WsCarVideo.this,"视频加载成功", Toast.LENGTH_SHORT).show();
                });
                initMonitor(); // 登录成功后初始化监控
                if (Objects.equals(type, "share")) {
                    CreateSharedVehicleOrder(serialNumber);
                    Log.e("onClicku:ssssss", "付费模式");
                }
            }

            @Override
            public void onFailed(String messageId, int taskCode, String result, int statusCode) {
                Log.e("CarVido", "视频加载失败: Error ID = " + statusCode + ", Message ID = " + taskCode + ", JSON Name = " + result);
            }

        });
    }



    /**
     * Creates a fresh monitor player in the second container for the rear serial, sets stream type
     * 1 and starts it. Each call replaces secondMediaManager with a new player.
     */
    private void initSecondMonitor() {
        // 初始化辅助监控屏幕
        ViewGroup second_video_container = findViewById(R.id.second_video_container);
        secondMediaManager = DeviceManager.getInstance().createMonitorPlayer(second_video_container,bk_image_device_serial);
        secondMediaManager.setStreamType(1);
        startSecondMonitor();
    }

    private void startSecondMonitor() {
        if (secondMediaManager != null) {
            secondMediaManager.startMonitor();
        }
    }

    /**
     * Starts the main monitor in videoContainer with stream type 1, not fullscreen, real-time on.
     * It also starts the second monitor when a rear serial is known.
     */
    private void initMonitor() {
        mediaManager = DeviceManager.getInstance().createMonitorPlayer(videoContainer, devId);
        mediaManager.setStreamType(1);
        mediaManager.setVideoFullScreen(false);
        startMonitor();
        mediaManager.setRealTimeEnable(true);
        if (!Objects.equals(bk_image_device_serial, "")) {
            secondVideoContainer = findViewById(R.id.second_video_container);
            secondVideoContainer.setVisibility(View.VISIBLE);
            btn_bk = findViewById(R.id.btn_bk);
            btn_bk.setTextColor(Color.parseColor("#FF8247"));
            initSecondMonitor();
        }
    }

    /**
     * Returns -1 until initMonitor has created the main player.
     */
    public int getCurrentStreamType() {
        if (mediaManager != null) {
            return mediaManager.getStreamType();
        }
        return -1; // mediaManager 未初始化
    }

    private void startMonitor() {
        if (mediaManager != null) {
            mediaManager.startMonitor();
        }
    }

    /**
     * Releases in dependency order. The disconnect message goes out while sessionId is still set.
     * The proxy target is cleared before the peer connection closes, so in-flight frames are
     * dropped. The client closes before the renderer and audio, and EGL goes last because both
     * used its context. The websocket listener is removed before the monitor players stop.
     */
    @Override
    protected void onDestroy() {
        // 断开MQTT连接
        if (mqttHelper != null) {
            mqttHelper.disconnect();
        }
        if (mVideoSurface != null) {
            mVideoSurface.surfaceDestroyed(null);
            mVideoSurface= null;
        }

        // Sent before any WebRTC object is released.
        SinglesendDisconnect();

        if (rearCameraManager != null) {
            rearCameraManager.cleanup();  // 清理摄像头连接
        }
        if (dvsVideoSurface != null) {
            dvsVideoSurface.release();
            dvsVideoSurface = null;
        }
        remoteProxyRenderer.setTarget(null);
        // 清理 PeerConnectionClient
        if (peerConnectionClient != null) {
            // Recording is stopped before close so the client is not closed mid-recording.
            if (peerConnectionClient.isRecording()) {
                peerConnectionClient.stopRecord(); // 如果有录制操作，先停止
            }
            peerConnectionClient.close();
            peerConnectionClient = null;
            Log.d("VideoRendering", "peerConnectionClient closed");
        }

        Log.d("VideoRendering", "Releasing video resources");
        // 其他资源的清理
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
            Log.d("VideoRendering", "pipRenderer released");
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        // Released only after the renderer and the client, since both were set up on this EGL
        // context.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        signalingParameters = null;
        AppData appData = (AppData) getApplication();
        appData.RemoveWebSocketListener(this);
        super.onDestroy();


        if (mediaManager != null) {
            // 停止对话
            mediaManager.stopTalkByDoubleDirection();
            mediaManager.stopPlay();
            mediaManager.destroyPlay();
        }
        handler.removeCallbacks(checkAndCompleteOrderRunnable);  // 停止定时任务
        // 停止播放并销毁第二个媒体管理器
        if (secondMediaManager != null) {
            secondMediaManager.stopPlay();
            secondMediaManager.destroyPlay();
        }
        Log.d("onClicku:ssssss ", "cscssdsdsd准备销毁播放器" );
    }
    /**
     * Starts the launch cooldown. The sweep animates 360 → 0 over cooldown ms while the button is
     * disabled and touches are blocked by isCooling. The end callback re-enables the button and
     * sends the bullet channel at HH_min, the release of the press sent in the touch listener. For
     * example, cooldown 2000 gives a sweep of 180 at 1000 ms.
     */
    private void startCoolDown(LinearLayout button, CoolDownSweepView coolDownView) {
        // 停止现有的动画（如果有）
        if (coolDownAnimator != null) {
            coolDownAnimator.cancel();
        }

        isCooling = true;
        // 开始新的动画
        coolDownView.setSweepAngle(360f); // 确保从完整圆开始
        coolDownView.setVisibility(View.VISIBLE);
        button.setEnabled(false); // 禁用按钮点击

        // 启动动画
        coolDownAnimator = ValueAnimator.ofFloat(360, 0);
        // A duration of 0 ends the animation at once, so the release follows the press
        // immediately; a negative value makes setDuration throw.
        coolDownAnimator.setDuration(cooldown); // 使用服务器值
        coolDownAnimator.setInterpolator(new LinearInterpolator());
        coolDownAnimator.addUpdateListener(animation -> {
            float sweepAngle = (float) animation.getAnimatedValue();
            coolDownView.setSweepAngle(sweepAngle); // 设置扫过角度
        });

        // 动画结束后的回调
        coolDownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 动画结束后重置视图和按钮状态
                isCooling = false;
                coolDownView.setVisibility(View.GONE);
                button.setEnabled(true); // 重新启用按钮
                button.setAlpha(1f);
                // commandTarget and HH_min are read when the animation ends, so settings that
                // changed during the cooldown apply to the release.
                client.sendMessage("+F+"+ commandTarget +"+"+ bulletChannel +"#"+HH_min+"-");
            }
        });

        // 启动动画
        coolDownAnimator.start();
    }

    //!-----------------------开发中-----------------------------------------------------------
    private void restartWebRTCConnection() {
        // Tears down the client, renderer, audio manager and EGL, and unregisters from the
        // websocket. initVideoComponents then rebuilds everything under a new sessionId and sends
        // a new __connectto, and the server's _create reply leads to a __call with the current
        // source.
        Log.d("VideoRendering", "Restarting WebRTC connection");
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
        if (eglBase != null) {
            eglBase.release();
        }
        ((AppData) getApplication()).RemoveWebSocketListener(this);
        initVideoComponents();
    }
    /**
     * Pays for a gift against the site in bindSite. On code 200 the gift record is saved and
     * announced; any other code shows the server message.
     */
    private void CreateGiftOrder(String serial_number,String gift_price,String gif_url,String gift_name,int id) {
        // 准备要发送的数据
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serial_number);
        params.put("reservation_id", bindSite);
        params.put("payment_amount", gift_price);

        // 使用ApiService发送请求
        apiService.postRequest("user/Order/CreateGiftOrder.php", params, response -> {
                    // 处理成功响应
                    Log.d("CreateGiftOrder", "Response: " + response);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.getInt("code");
                        String msg = jsonResponse.getString("msg");

                        if (code == 200) {
                            // 调用 set_giftInfo 方法
                            saveGiftInfo(gift_name,gif_url,id);
                        } else {
                            // 处理支付失败的情况
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("CreateGiftOrderResponse", "error"));
    }
    /**
     * Records the gift under a 32-character id made from a UUID with the dashes removed. This
     * endpoint reports success as code 0, not 200, and only then is the MQTT notification
     * published.
     */
    private void saveGiftInfo(String giftName, String gifUrl, int id) {
        Map<String, String> params = new HashMap<>();
        String uuidString = UUID.randomUUID().toString();
        params.put("userName",userName);
        String cleanedUUID = uuidString.replace("-", "");
        params.put("giftID", cleanedUUID);
        params.put("giftVenue", bindSite);
        params.put("giftName", giftName);
        params.put("gifUrl", gifUrl);
        params.put("gId", String.valueOf(id));
        // 发送POST请求到set_giftInfo接口
        apiService.postRequest("user/car/set_giftInfo.php", params, response -> {
            Log.d("UpdateStatuss", "Response: " + response);
            try {
                // 解析JSON响应
                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");
                String venueName = jsonResponse.getString("venueName");
                if (code == 0) {
                    // 触发礼物特效
                    publishGiftNotification( giftName, id, venueName,gifUrl);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
        });
    }
    /**
     * Publishes the gift as JSON on the same topic initializeMqttClient subscribes to; the publish
     * runs on a new thread so it stays off the UI thread.
     */
    private void publishGiftNotification(String giftName, int gId, String venue,String gifUrl) {
        if (mqttHelper == null) return;

        try {
            JSONObject giftData = new JSONObject();
            giftData.put("giftId", UUID.randomUUID().toString());
            giftData.put("userName", userName);
            giftData.put("giftName", giftName);
            giftData.put("venue", venue);
            giftData.put("gId", gId);
            giftData.put("gifUrl", gifUrl);
            giftData.put("timestamp", System.currentTimeMillis());

            new Thread(() -> mqttHelper.publish("gift_notificationsW", giftData.toString())).start();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Decodes the payload as UTF-8 and handles it on the UI thread, skipping it if the activity is
     * finishing. It needs giftId, userName, giftName, venue and gifUrl. The banner is always
     * queued, and the GIF plays only when isCloseGift is true.
     */
    private void handleGiftMessage(Mqtt5Publish message) {
        String payload = new String(message.getPayloadAsBytes(), StandardCharsets.UTF_8);

        runOnUiThread(() -> {
            // 检查 Activity 是否已经在销毁
            if (isFinishing() || isDestroyed()) {
                return; // 如果 Activity 正在销毁或已销毁，则不执行任何 UI 操作
            }

            try {
                JSONObject msgJson = new JSONObject(payload);

                String giftId = msgJson.getString("giftId");
                String userName = msgJson.getString("userName");
                String giftName = msgJson.getString("giftName");
                String venue = msgJson.getString("venue");

                String welcomeMessage = String.format("%s 在 %s 送出了%s！快去围观吧", userName, venue, giftName);
                showFloatingWelcome(welcomeMessage);

                String gifUrl = msgJson.getString("gifUrl");
                if (isCloseGift) {
                    showFullscreenGif(gifUrl);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Removes every pending copy of the same text, then appends it, so a repeated gift moves to
     * the back of the queue once. Processing starts only if no banner is animating.
     */
    private void showFloatingWelcome(String message) {
        runOnUiThread(() -> {
            // ------去重------
            // 如果消息队列中已有相同内容的消息，则替换它
            while (messageQueue.contains(message)) {
                messageQueue.remove(message);  // 如果已经存在相同消息，移除旧的
            }

            // 将新消息添加到消息队列中
            messageQueue.offer(message);

            // 如果当前没有动画在运行，开始处理消息
            if (!isWelcomeAnimating) {
                processNextMessage();
            }
        });
    }

    /**
     * Takes the next banner. An empty queue clears the animating flag, which lets
     * showFloatingWelcome start the next round. Each banner scrolls from the container's right
     * edge to just past the left over 6 s, and its end callback pulls the next one.
     */
    private void processNextMessage() {
        if (messageQueue.isEmpty()) {
            isWelcomeAnimating = false;
            return;
        }

        String message = messageQueue.poll();

        // ------处理内容------
        // 使用冒号 ":" 作为分隔符，获取冒号后面的字符
        int colonIndex = message.indexOf(':');
        // Drops everything up to the first colon when text follows it. For example, "a:b" becomes
        // "b"; a message with a trailing colon is kept whole.
        if (colonIndex != -1 && colonIndex < message.length() - 1) {
            // 提取冒号后面的部分
            message = message.substring(colonIndex + 1);
        }
        isWelcomeAnimating = true;
        FrameLayout container = findViewById(R.id.welcome_container);
        TextView welcomeText = findViewById(R.id.floating_welcome);

        if (welcomeText == null || container == null) {
            return;
        }

        // Cancelling a running animator fires its end callback as well, which hides the text and
        // moves on in the queue.
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }

        welcomeText.setText(message);
        welcomeText.setVisibility(View.VISIBLE);
        welcomeText.setX(container.getWidth());

        currentAnimator = ValueAnimator.ofFloat(container.getWidth(), -welcomeText.getWidth());
        currentAnimator.setDuration(6000);  // 6秒动画
        currentAnimator.setInterpolator(new LinearInterpolator());
        currentAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            welcomeText.setX(value);
        });

        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                welcomeText.setVisibility(View.GONE);
                processNextMessage();
            }
        });

        currentAnimator.start();
    }

    /**
     * Sizes the GIF box at 80% of the screen width with a height of 60% of that: 2400 px wide
     * gives 1920x1152, anchored top-centre. It loads through Glide with a single loop. The box
     * hides when the loop ends, or after 60 seconds as a fallback.
     */
    private void showFullscreenGif(String gifUrl) {
        if (isFinishing() || isDestroyed() || gifContainer == null || fullscreenGif == null || gifLoading == null) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int gifWidth = (int) (displayMetrics.widthPixels * 0.8); // 将图片宽度设置为屏幕宽度的 80%
        int gifHeight = (int) (gifWidth * 0.6); // 图片高度按比例缩放

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(gifWidth, gifHeight);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; // 设置居中并在顶部
        gifContainer.setLayoutParams(params);

        gifLoading.setVisibility(View.VISIBLE);
        gifContainer.setVisibility(View.VISIBLE);

        Glide.with(this)
                .asGif()
                .load(gifUrl)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(new SimpleTarget<GifDrawable>() {
                    @Override
                    public void onResourceReady(@NonNull GifDrawable resource,
                                                Transition<? super GifDrawable> transition) {
                        fullscreenGif.setImageDrawable(resource);
                        gifLoading.setVisibility(View.GONE);
                        // A loop count of 1 makes the animation end callback fire, which hides the
                        // box.
                        resource.setLoopCount(1);
                        resource.start();

                        resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    if (gifContainer.getVisibility() == View.VISIBLE) {
                                        hideGifContainer();
                                    }
                                });
                            }
                        });

                        // Fallback hide after 60 seconds; hideGifContainer returns at once if the
                        // loop end already hid it.
                        new Handler().postDelayed(() -> {
                            if (gifContainer.getVisibility() == View.VISIBLE) {
                                hideGifContainer();
                            }
                        }, 60000);
                    }
                });
    }

    /**
     * Returns at once unless the box is visible, so the loop end and the 60-second fallback cannot
     * both clear it. The ImageView is emptied and the GIF stopped before Glide's request is
     * cleared, and Glide is skipped while the activity is finishing.
     */
    private void hideGifContainer() {
        if (gifContainer == null || gifContainer.getVisibility() != View.VISIBLE) return;
        clearGifDrawableSafely(fullscreenGif);
        if (!isFinishing() && !isDestroyed()) {
            try {
                Glide.with(getApplicationContext()).clear(fullscreenGif);
            } catch (Exception e) {
                Log.e("CarVido", "Glide清理异常", e);
            }
        }
        gifContainer.setVisibility(View.GONE);
    }



    /**
     * Detaches the drawable from the view, stops a GifDrawable, and clears the drawable's callback
     * so it no longer refers to the ImageView.
     */
    private void clearGifDrawableSafely(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            imageView.setImageDrawable(null); // 1. 先清空 ImageView

            // 2. 如果是 GifDrawable，则停止动画并解除回调
            if (drawable instanceof GifDrawable) {
                GifDrawable gifDrawable = (GifDrawable) drawable;
                gifDrawable.stop();
                gifDrawable.unregisterAnimationCallback(null);
            }
            // 3. 移除对 ImageView 的引用
            drawable.setCallback(null);
        }
    }

    /**
     * Loads the gift catalogue and rebuilds the popup list from scratch. Only items with
     * is_display 1 are added, and the gift buttons appear only if at least one item was added.
     * Errors and non-200 codes toast and leave the buttons hidden.
     */
    public void findGiftDetail() {
        apiService.getRequest("user/car/get_giftDetail.php",
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        Log.d("findGiftDetail", "Response: " + response);

                        if (code == 200) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            LinearLayout container = findViewById(R.id.gift_items_container);
                            container.removeAllViews(); // 清空现有视图

                            int displayedItems = 0; // 用来记录显示的礼物数量

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject giftObj = dataArray.getJSONObject(i);
                                String giftName = giftObj.getString("gift_name");
                                int isDisplay = giftObj.getInt("is_display");
                                String imageUrl = giftObj.getString("image_url");
                                String gift_price = giftObj.getString("gift_price");
                                String gifUrl = giftObj.getString("gif_url");
                                int id = giftObj.getInt("id");

                                // 只有当 is_display 为 1 时，才显示礼物
                                if (isDisplay == 1) {
                                    addGiftItem(container, giftName, imageUrl, gift_price, gifUrl,id);
                                    displayedItems++;  // 每次添加一个礼物，计数器加 1
                                }
                            }
                            if (displayedItems > 0) {
                                findViewById(R.id.close_gift).setVisibility(View.VISIBLE);
                                findViewById(R.id.giving_gift).setVisibility(View.VISIBLE);
                            }
                        } else {
                            Toast.makeText(WsCarVideo.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(WsCarVideo.this, "解析错误", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(WsCarVideo.this, "请求失败", Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * Inflates one gift row with its name, price and image. Tapping it closes the popup and starts
     * the paid order for this vehicle, carrying the gif URL and id through to the MQTT
     * notification.
     */
    private void addGiftItem(LinearLayout container, String giftName, String imageUrl, String gift_price, String gifUrl,int gId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View itemView = inflater.inflate(R.layout.item_gift, container, false);
        ImageView imageView = itemView.findViewById(R.id.gift_item_view);
        TextView textView = itemView.findViewById(R.id.gift_item_view_name);
        TextView priceView = itemView.findViewById(R.id.gift_item_price_name);

        textView.setText(giftName);
        priceView.setText(gift_price + "电池");  // 设置价格信息

        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.pb)
                .into(imageView);

        itemView.setOnClickListener(view -> {
            if (popup.getVisibility() == View.VISIBLE) {
                popup.setVisibility(View.GONE);
            }
            CreateGiftOrder(serialNumber,gift_price,gifUrl,giftName,gId);
        });

        container.addView(itemView);
    }
    /**
     * Lets the video sink be swapped while frames are arriving. onFrame and setTarget share the
     * instance lock, so after setTarget(null) returns on the UI thread no later frame reaches the
     * released renderer. Frames that arrive with no target are logged and dropped.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;
        @Override
        synchronized public void onFrame(VideoFrame frame) {
            Log.d("VideoRendering", "Frame received: " + frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
            if (target == null) {
                return;
            }
            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }


}
