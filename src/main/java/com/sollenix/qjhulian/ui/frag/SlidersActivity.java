/*
 * Edits one vehicle's control settings, keyed by the serial_number intent extra. On create it
 * wires up the sliders, the switches and six channel rows, keeps Save disabled and posts the
 * serial to the settings endpoint. The reply fills the fields, moves the sliders through
 * updateSeekBarProgress and only then enables Save. Releasing a slider converts its progress back
 * into the stored throttle, trim or steering-end values. saveSettings posts these together with
 * the switch flags, the echoed ttt/ddd/hhh strings and each channel packed as name#max-min#flag,
 * while a separate tap target sends an update command for the same serial over the shared
 * SocketClient.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.SocketClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings live in activity fields: the inner slider listener writes them on release,
 * resetSettings overwrites three of them, and setVehicleControlSettings reads them when sending.
 */
public class SlidersActivity extends AppCompatActivity {

    private static final String TAG = "set";
    private SeekBar seekBarMaxThrottle;
    private SeekBar seekBarReverseIntensity;
    private SeekBar seekBarSteeringAdjustment;
    private SeekBar seekBarSteeringAngle;
    private TextView tvSteeringAngle;
    private TextView tvMaxThrottle;
    private TextView tvReverseIntensity;
    private TextView tvSteeringAdjustment;
    private Switch reverseThrottleSwitch;
    private Button btnSave;
    private Button btnReset;
    private ApiService apiService;
    private String serialNumber;
    /**
     * Raw values centred on 1500: a release at progress 100 gives 2000 for throttleValue_max and
     * 1000 for throttleValue_min. These initial values stand until a load, reset or slider release
     * replaces them.
     */
    private int throttleValue_min = 1100;  // 倒车力度
    private int throttleValue_max = 2000;  // 最大油门
    /**
     * Steering trim, where 1500 is the centre and matches fine-tuning slider progress 50.
     */
    private int on_directionValue = 1500;
    private boolean direction;
    private boolean throttle;
    private boolean reverseThrottleSwitchState;
    private boolean md_btState;
    /**
     * Steering ends stay 0 until a load or the angle slider sets them, and are sent as they are on
     * save.
     */
    private int directionValue_min;
    private int directionValue_max;

    private Switch ch1_bt, ch2_bt, ch3_bt, ch4_bt, ch5_bt,md_bt; // 通道1到5及方向的Switch
    private boolean ch1_btState, ch2_btState, ch3_btState, ch4_btState, ch5_btState;
    /**
     * Loaded from the server and sent back unchanged on save; nothing in this activity edits them.
     */
    private String ttt, ddd, hhh;

    private EditText ch1_name, ch1_max, ch1_min, ch2_name, ch2_max, ch2_min, ch3_name, ch3_max, ch3_min, ch4_name, ch4_max, ch4_min,ch5_name, ch5_max, ch5_min,ch6_name,ch6_max,ch6_min;
    private boolean ch6_btState;
    private Switch ch6_bt;
    private SocketClient client;
    private int steeringAdjustment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sliders);
        getSupportActionBar().setTitle(R.string.vehicle_configuration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The shared client from getInstance is used here only for the update command sent from
        // the ota_up view.
        client = SocketClient.getInstance();
        client.allowReconnect(); // 允许重连
        client.ensureConnected(); // 建立连接

        // 初始化UI组件
        tvMaxThrottle = findViewById(R.id.tvMaxThrottle);
        tvReverseIntensity = findViewById(R.id.tvReverseIntensity);
        tvSteeringAdjustment = findViewById(R.id.tvSteeringAdjustment);
        tvSteeringAngle = findViewById(R.id.md_name);


        seekBarMaxThrottle = findViewById(R.id.seekBarMaxThrottle);
        seekBarReverseIntensity = findViewById(R.id.seekBarReverseIntensity);
        seekBarSteeringAdjustment = findViewById(R.id.seekBarSteeringAdjustment);
        seekBarSteeringAngle = findViewById(R.id.md);

        // These prefixes label the text while dragging; loaded and reset values are written
        // afterwards with string-resource prefixes, which replace them.
        seekBarMaxThrottle.setOnSeekBarChangeListener(new SeekBarChangeListener(tvMaxThrottle, "最大油门: "));
        seekBarReverseIntensity.setOnSeekBarChangeListener(new SeekBarChangeListener(tvReverseIntensity, "倒车力度: "));
        seekBarSteeringAdjustment.setOnSeekBarChangeListener(new SeekBarChangeListener(tvSteeringAdjustment, "转向微调: "));
        seekBarSteeringAngle.setOnSeekBarChangeListener(new SeekBarChangeListener(tvSteeringAngle, "转向角度: "));
        // 初始化ch1到ch6的输入框
        ch1_name = findViewById(R.id.ch1_name);
        ch1_max = findViewById(R.id.ch1_max);
        ch1_min = findViewById(R.id.ch1_min);
        ch2_name = findViewById(R.id.ch2_name);
        ch2_max = findViewById(R.id.ch2_max);
        ch2_min = findViewById(R.id.ch2_min);
        ch3_name = findViewById(R.id.ch3_name);
        ch3_max = findViewById(R.id.ch3_max);
        ch3_min = findViewById(R.id.ch3_min);
        ch4_name = findViewById(R.id.ch4_name);
        ch4_max = findViewById(R.id.ch4_max);
        ch4_min = findViewById(R.id.ch4_min);
        ch5_name = findViewById(R.id.ch5_name);
        ch5_max = findViewById(R.id.ch5_max);
        ch5_min = findViewById(R.id.ch5_min);
        ch6_name = findViewById(R.id.ch6_name);
        ch6_max = findViewById(R.id.ch6_max);
        ch6_min = findViewById(R.id.ch6_min);

        // Both switch listeners copy the check state into the flag that setVehicleControlSettings
        // sends, so toggling a switch is enough to change what Save posts.
        reverseThrottleSwitch = findViewById(R.id.switchExample);
        reverseThrottleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            reverseThrottleSwitchState = isChecked;
            throttle = isChecked;
        });
        md_bt = findViewById(R.id.md_bt);
        md_bt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            md_btState = isChecked;
            direction = isChecked;
        });

        // formatChannelData reads channel switches with isChecked, so these state flags only
        // mirror the switches.
        ch1_bt = findViewById(R.id.ch1_bt);
        ch1_bt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ch1_btState = isChecked;
        });

        ch2_bt = findViewById(R.id.ch2_bt);
        ch2_bt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ch2_btState = isChecked;
        });

        ch3_bt = findViewById(R.id.ch3_bt);
        ch3_bt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ch3_btState = isChecked;
        });

        ch4_bt = findViewById(R.id.ch4_bt);
        ch4_bt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ch4_btState = isChecked;
        });

        ch5_bt = findViewById(R.id.ch5_bt);
        ch5_bt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ch5_btState = isChecked;
        });

        ch6_bt = findViewById(R.id.ch6_bt);
        ch6_bt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ch6_btState = isChecked;
            Log.d(TAG, String.valueOf(isChecked));
        });

        btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(v -> saveSettings());
        // Saving sends every field back, so it waits until a load has filled them all.
        btnSave.setEnabled(false);
        // Reset only changes local values and sliders, so Save must still be pressed to send them.
        btnReset = findViewById(R.id.btnSave_new);
        btnReset.setOnClickListener(v -> resetSettings());
        // 初始化ApiService
        apiService = new ApiService(this);

        // 从Intent中获取serial_number参数
        Intent intent = getIntent();
        // getStringExtra gives null when the extra is absent, which skips the load and leaves Save
        // disabled.
        serialNumber = intent.getStringExtra("serial_number");

        // 如果serial_number参数存在，则调用方法获取车辆控制设置
        if (serialNumber != null) {
            getVehicleControlSettings(serialNumber);
        } else {
            // 处理没有接收到serial_number参数的情况
            Log.e("CarVido", "未接收到serial_number参数");
            Toast.makeText(this, "设备序列号未提供", Toast.LENGTH_SHORT).show();
        }
        TextView textView = findViewById(R.id.ota_up);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command is the serial wrapped as +F+<serial>+UP-; afterwards the view is
                // greyed and disabled, so it fires once per activity instance.
                client.sendMessage("+F+" + serialNumber +"+UP-");
                Toast.makeText(SlidersActivity.this, R.string.device_up, Toast.LENGTH_SHORT).show();
                textView.setTextColor(ContextCompat.getColor(SlidersActivity.this, R.color.gray_424242));
                v.setEnabled(false);
            }
        });
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Treats the action-bar up arrow as back; returning true marks the navigation as handled.
        onBackPressed(); // 处理返回按钮点击事件
        return true;
    }
    /**
     * On a success reply, fills every field from data in a fixed order: plain values first, then
     * the channel rows, then updateSeekBarProgress, which reads those values, then the two
     * switches. Save is enabled last, so a missing key or a malformed channel string, which throws
     * into the catch, leaves Save disabled and the form partly filled.
     */
    private void getVehicleControlSettings(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);

        apiService.postRequest("user/car/getVehicleControlSettings.php", params, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // 解析并设置各个字段的值

                    direction = data.getBoolean("direction");
                    throttle = data.getBoolean("throttle");
                    Log.d("车辆配置", response);
                    throttleValue_max = data.getInt("throttle_max");
                    throttleValue_min = data.getInt("throttle_min");
                    directionValue_max =  data.getInt("direction_max");
                    directionValue_min =  data.getInt("direction_min");
                    // 转向微调
                    on_directionValue = data.getInt("direction_mid");
                    String vers =getString(R.string.device_version)+data.getString("version");
                    TextView ota_version = findViewById(R.id.ota_version);
                    ota_version.setText(vers);
                    Log.d("getVehicleControlSettings: ", data.getString("ch1"));
                    ttt = data.getString("ttt");
                    ddd = data.getString("ddd");
                    hhh = data.getString("hhh");
                    parseAndSetChannelData(data.getString("ch1"), ch1_name, ch1_max, ch1_min, ch1_bt);
                    parseAndSetChannelData(data.getString("ch2"), ch2_name, ch2_max, ch2_min, ch2_bt);
                    parseAndSetChannelData(data.getString("ch3"), ch3_name, ch3_max, ch3_min, ch3_bt);
                    parseAndSetChannelData(data.getString("ch4"), ch4_name, ch4_max, ch4_min, ch4_bt);
                    parseAndSetChannelData(data.getString("ch5"), ch5_name, ch5_max, ch5_min, ch5_bt);
                    parseAndSetChannelData(data.getString("ch6"), ch6_name, ch6_max, ch6_min, ch6_bt);
                    // Must follow the assignments above, since it derives every slider position
                    // from them.
                    updateSeekBarProgress();

                    // setChecked also fires the switch listeners, so md_btState, direction and
                    // reverseThrottleSwitchState follow the loaded flags. The channel switches above do
                    // the same for chN_btState.
                    updateMdSwitchState(direction, throttle); // 更新md_bt的状态
                    btnSave.setEnabled(true);

                } else {
                    // A missing message key throws JSONException, so the parse-error toast shows
                    // instead.
                    Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                Toast.makeText(this, "解析错误", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(this, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
    private void updateMdSwitchState(boolean directionChecked, boolean throttleChecked) {
        // 确保在UI线程更新界面元素
        runOnUiThread(() -> {
            md_bt.setChecked(directionChecked);
            Log.d("parseAndSetChannelData: ", String.valueOf(direction));
            reverseThrottleSwitch.setChecked(throttleChecked);
        });
    }

    /**
     * Expects "name#max-min#flag", such as "Light#2000-1000#true"; empty ends ("Light#-#false"),
     * as formatChannelData writes them, stay empty. Missing a '#' or '-' part throws
     * ArrayIndexOutOfBoundsException, which the load's handler reports as a parse error. A '#' in
     * the name shifts the parts. Any flag other than "true" (any case) gives false.
     */
    private void parseAndSetChannelData(String channelData, EditText nameEditText, EditText maxEditText, EditText minEditText, Switch toggleSwitch) {
        // split drops trailing empty strings, so "Light#2000-1000#" yields two parts and parts[2]
        // throws; the limit -1 below keeps both sides of "-" even when they are empty.
        String[] parts = channelData.split("#");
        nameEditText.setText(parts[0]);
        maxEditText.setText(parts[1].split("-", -1)[0]);
        minEditText.setText(parts[1].split("-", -1)[1]);
        Log.d("parseAndSetChannelData: ", String.valueOf(Boolean.parseBoolean(parts[2])));
        toggleSwitch.setChecked(Boolean.parseBoolean(parts[2]));
    }

    /**
     * throttle_max, throttle_min and direction_mid come from the arguments; the flags, the
     * ttt/ddd/hhh strings and the channel rows are read from fields and views at call time. Each
     * row is packed by formatChannelData, the format parseAndSetChannelData reads back on the next
     * load.
     */
    private void setVehicleControlSettings(String serialNumber, int throttle_max, int throttle_min, int direction_mid) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("direction", String.valueOf(direction));
        params.put("throttle", String.valueOf(throttle));
        params.put("ttt", ttt);
        params.put("ddd", ddd);
        params.put("hhh", hhh);
        params.put("direction_mid", String.valueOf(direction_mid));
        params.put("throttle_max", String.valueOf(throttle_max)); // 使用传入的throttle_max
        params.put("throttle_min", String.valueOf(throttle_min)); // 使用传入的throttle_min
        // The direction ends are sent as held locally, i.e. as loaded or as last
        // set by the angle slider.
        params.put("direction_max", String.valueOf(directionValue_max));
        params.put("direction_min", String.valueOf(directionValue_min));


        params.put("ch1", formatChannelData(ch1_name, ch1_max, ch1_min, ch1_bt));
        params.put("ch2", formatChannelData(ch2_name, ch2_max, ch2_min, ch2_bt));
        params.put("ch3", formatChannelData(ch3_name, ch3_max, ch3_min, ch3_bt));
        params.put("ch4", formatChannelData(ch4_name, ch4_max, ch4_min, ch4_bt));
        params.put("ch5", formatChannelData(ch5_name, ch5_max, ch5_min, ch5_bt));
        params.put("ch6", formatChannelData(ch6_name, ch6_max, ch6_min, ch6_bt));
        apiService.postRequest("user/car/setVehicleControlSettings.php", params, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The success flag is read but not branched on: the server message is shown either
                // way, and a missing success or message key falls into the parse-error toast.
                jsonObject.getBoolean("success");
                Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "解析错误", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(this, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }

    private String formatChannelData(EditText nameEditText, EditText maxEditText, EditText minEditText, Switch toggleSwitch) {
        // The flag becomes true or false through string concatenation; Light, 2000, 1000 and
        // checked give Light#2000-1000#true, and field text is joined as typed.
        return nameEditText.getText().toString() + "#" + maxEditText.getText().toString() + "-" + minEditText.getText().toString() + "#" + toggleSwitch.isChecked();
    }

    // 更新SeekBar和TextView
    private void updateSeekBarProgress() {
        // Inverts the release formulas with integer division: throttle 2000 gives
        // (2000-1500)*100/500 = 100 and 1750 gives 50; reverse 1000 gives (1000-1500)*100/-500 =
        // 100; trim 1450 gives (1450-1000)*100/1000 = 45.
        int maxThrottle = (throttleValue_max - 1500) * 100 / 500;
        int reverseIntensity = (throttleValue_min - 1500) * 100 / -500;
        int steeringAdjustment = (on_directionValue - 1000) * 100 / 1000;
        // The angle slider stores ends at 1500-5p and 1500+5p, a span of 10p; ends 1250 and 1750
        // give (1750-1250)/10 = 50.
        int steeringAngle = (directionValue_max-directionValue_min)/10;
        // setProgress may fire onProgressChanged with the listener's own prefix; the setText calls
        // after it replace that label. Programmatic changes do not reach onStopTrackingTouch, so
        // the stored values stay as loaded.
        seekBarSteeringAngle.setProgress(steeringAngle);
        seekBarMaxThrottle.setProgress(maxThrottle);
        seekBarReverseIntensity.setProgress(reverseIntensity);
        seekBarSteeringAdjustment.setProgress(steeringAdjustment);
        tvMaxThrottle.setText(getString(R.string.maximum_throttle) + maxThrottle);
        tvReverseIntensity.setText(getString(R.string.reversing_strength) + reverseIntensity);
        tvSteeringAdjustment.setText(getString(R.string.shift_fine_tuning) + steeringAdjustment);
        tvSteeringAngle.setText(getString(R.string.steering_angle) + steeringAngle);
    }

    // 恢复默认设置
    private void resetSettings() {
        // 把所有变量设置为默认值
        throttleValue_max = 2000;  // 最大油门默认值
        // These map to the slider positions set below: 2000 to 100, 1000 to 100 and 1500 to 50.
        // The steering ends and channel rows are left as they are.
        throttleValue_min = 1000;  // 倒车力度默认值
        on_directionValue = 1500;  // 转向微调默认值
        // 更新UI上的SeekBar进度和文本显示
        seekBarMaxThrottle.setProgress(100);
        seekBarReverseIntensity.setProgress(100);
        seekBarSteeringAdjustment.setProgress(50);
        // 更新TextView上的文本信息
        tvMaxThrottle.setText(getString(R.string.maximum_throttle) + "100");
        tvReverseIntensity.setText(getString(R.string.reversing_strength) + "100");
        tvSteeringAdjustment.setText(getString(R.string.shift_fine_tuning) + "50");
    }

    // 保存当前设置
    private void saveSettings() {
        // Sends the values last set by a load, a slider release or a reset.
        setVehicleControlSettings(serialNumber, throttleValue_max, throttleValue_min, on_directionValue);
    }

    // 滑动条监听类
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private TextView textView;
        private String prefix;

        public SeekBarChangeListener(TextView textView, String prefix) {
            this.textView = textView;
            this.prefix = prefix;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for user drags and programmatic setProgress alike and only relabels with the
            // raw progress.
            textView.setText(prefix + progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Stored values change only here, on touch release.
            int finalValue = seekBar.getProgress();
            int id = seekBar.getId(); // 获取当前拖动的SeekBar的ID

            // 根据不同的SeekBar ID更新相应的变量
            if (id == R.id.seekBarMaxThrottle) {
                // Progress p gives 1500+5p: 100 gives 2000, 50 gives 1750 and 0 gives 1500.
                throttleValue_max = (finalValue * 5) + 1500;
                Log.d("SeekBarFinal", "最大油门停止触摸，当前进度: " + throttleValue_max);
            } else if (seekBar.getId() == R.id.seekBarReverseIntensity) {
                // Progress p gives 1500-5p: 100 gives 1000 and 20 gives 1400.
                throttleValue_min = 1500 - (finalValue * 5);
                Log.d("SeekBarFinal", "倒车力度停止触摸，当前进度: " + throttleValue_min);
            } else if (seekBar.getId() == R.id.seekBarSteeringAdjustment) {
                int adjustedValue;
                // All three branches equal 1000+10p: 40 gives 1500+(400-500) = 1400, 60 gives
                // 1500+100 = 1600, and 50 gives 1500.
                if (finalValue == 50) { // 中心点位置，保持1500不变
                    adjustedValue = 1500;
                } else if (finalValue < 50) { // 向左端滑动，减少值
                    adjustedValue = 1500 + (finalValue * 10 - 500);
                } else { // 向右端滑动，增加值
                    adjustedValue = 1500 + ((finalValue - 50) * 10);
                }
                // 设置调整后的值
                on_directionValue = adjustedValue;

                Log.d("SeekBarFinal", "转向微调停止触摸，当前进度: " + on_directionValue);
            } else if (seekBar.getId() == R.id.md) {
                    // The ends move symmetrically around 1500, min at 1500-5p and max at
                    // 2000-5(100-p) = 1500+5p, so p 50 gives 1250 and 1750 and p 0 gives 1500 for
                    // both.
                    directionValue_min = 1500-(finalValue*5);
                   directionValue_max = 2000-((100-finalValue)*5);

                Log.d("SeekBarFinal", "角度当前进度: " + directionValue_max + "角度当前进度: " + directionValue_min);
            }
        }
    }
}
