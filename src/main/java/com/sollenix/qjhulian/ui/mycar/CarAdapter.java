/*
 * Fills each list row from a Car and turns the row's buttons into request chains through
 * ApiService. Start calls requestDrive. A code 100 reply goes through the takeover dialog first;
 * every other reply calls getDevParams directly, whose success opens WsCarVideo. Details fetches
 * billing descriptions before it builds the share dialog, and a confirmed share calls
 * shareVehicle, which notifies the DataRefreshListener after code 200. The click lambdas share the
 * serialNumber field and the device fields, so the last click or reply to write them wins.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.frag.SlidersActivity;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds Car rows to list_item_car and handles each row's three buttons: start sends a drive
 * request, stop opens SlidersActivity, and details opens the share dialog. The device fields below
 * are filled by getDevParams and shared by all rows.
 */
public class CarAdapter extends RecyclerView.Adapter<CarAdapter.ViewHolder> {

    /**
     * The caller's list is stored as passed, so getItemCount and binding follow any later changes
     * the caller makes to it.
     */
    private List<Car> cars;
    /**
     * Built from the adapter's context in the constructor; it carries all five requests in this
     * class.
     */
    private ApiService apiService;
    /**
     * Overwritten by the start and stop click handlers before each use. The details handler uses
     * its own local variable instead.
     */
    private String serialNumber;
    /**
     * This field and the six below are written only by a successful getDevParams reply.
     */
    private String deviceType;
    private String m_strDevId;
    private String m_strSeries;
    private String m_strIpPort;
    /**
     * Formed as DevId plus "|1"; the onFailure handlers reset it together with DevId, series and
     * IpPort.
     */
    private String m_strDevIdKey;
    private String authid;
    private String authcode;

    /**
     * Used for inflating, Glide, toasts, dialogs and starting activities, so it must stay valid as
     * long as rows can be clicked.
     */
    private Context context;

    /**
     * Optional; when it is null, a successful share only shows the server message and nothing is
     * refreshed.
     */
    public void setDataRefreshListener(DataRefreshListener listener) {
        this.dataRefreshListener = listener;
    }

    private CarAdapter.DataRefreshListener dataRefreshListener;

    public interface DataRefreshListener {
        void onDataRefresh();
    }


    /**
     * The ApiService is created here once and reused for every row.
     */
    public CarAdapter(Context context, List<Car> cars) {
        this.context = context;
        this.cars = cars;
        this.apiService = new ApiService(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_car, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every field is rebound on each call, because the holder's views may still show a
        // recycled row's values.
        Car car = cars.get(position);

        holder.serialNumber.setText(car.getSerialNumber());
        holder.carName.setText(car.getName());
        holder.carStatus.setText(car.status());
        holder.carBattery_voltage.setText(car.voltage());
        holder.carBattery_level.setText(car.battery_level());
        // The details button shows the sharing status, and its click handler compares that same
        // text to choose the dialog mode.
        holder.buttonDetails.setText(car.sharing_status());


        Glide.with(context)
                .load(car.getImageUrl())
                .into(holder.carImage);

        // The start button label comes from vehicle_status, while its click always sends a drive
        // request.
        holder.buttonStart.setText(car.vehicle_status());
        holder.buttonStart.setOnClickListener(v -> {
            // Strips the label prefix: "序列号:AB12" splits into ["序列号", "AB12"], and "AB12" is sent.
            serialNumber = car.getSerialNumber();
            String[] parts = serialNumber.split(":");
            if (parts.length > 1) { // 确保数组中有至少两个元素
                serialNumber = parts[1];
            }else {
                // Without a colon, this falls back to a single space, whereas the stop and details
                // handlers fall back to an empty string.
                serialNumber = " ";
            }
            requestDrive(serialNumber);
        });
        holder.buttonStop.setOnClickListener(v -> {
            // 处理停车按钮的点击事件
            Intent intent = new Intent(context, SlidersActivity.class);
            serialNumber = car.getSerialNumber();
            String[] parts = serialNumber.split(":");
            if (parts.length > 1) { // 确保数组中有至少两个元素
                serialNumber = parts[1];
            }else {
                serialNumber = "";
            }
            // SlidersActivity receives the bare number under the key "serial_number".
            intent.putExtra("serial_number", serialNumber);
            context.startActivity(intent);
        });
        holder.buttonDetails.setOnClickListener(v -> {
            // 弹出一个对话框让用户选择计费方式
            String serialNumber = car.getSerialNumber();
            String[] parts = serialNumber.split(":");
            serialNumber = parts.length > 1 ? parts[1] : "";
            // Mode 1 (stop sharing) applies only when the text exactly equals "正在共享"; any other
            // value, including null, gives mode 2.
            if (Objects.equals(car.sharing_status(), "正在共享")){
                showShareDialog(serialNumber,1);
            }else {
                showShareDialog(serialNumber, 2);
            }
        });


    }
    /**
     * Posts the number with nub "1". Code 100 passes the server's msg to the takeover dialog. Any
     * other code, including error codes, goes straight to getDevParams. An unparsable reply or a
     * missing msg or code field lands in the JSONException toast.
     */
    private void requestDrive(String serialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("nub", "1");
        apiService.postRequest("user/car/drive_car.php", params, response -> {
            try {
                Log.d("show: ",response);
                JSONObject jsonObject = new JSONObject(response);
                String msg = jsonObject.getString("msg");
                int code = jsonObject.getInt("code");
                if (code == 100) {
                    showTakeoverDialog(serialNumber,jsonObject.getString("msg"));
                } else {
                    // Success opens WsCarVideo with the number and type "my_car". Failure clears
                    // four device fields and shows a toast, but deviceType, authid and authcode
                    // keep their last values.
                    getDevParams(serialNumber, new DevParamCallback() {
                        @Override
                        public void onSuccess() {
                            // 获取设备参数成功，跳转到 WsCarVideo
                            Intent intent = new Intent(context, WsCarVideo.class);
                            intent.putExtra("serial_number", serialNumber);
                            intent.putExtra("type","my_car");
                            context.startActivity(intent);
                        }

                        @Override
                        public void onFailure() {
                            // 获取设备参数失败，重置参数
                            m_strDevIdKey = "";
                            m_strDevId = "";
                            m_strSeries = "";
                            m_strIpPort = "";
                            Toast.makeText(context, "获取设备参数失败", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ",response);
            }
        }, error -> {
            // Request errors show only a generic toast, and getDevParams is not reached.
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * On confirm, the start_status post and the getDevParams post are sent back to back without
     * waiting for each other, so the video screen can open before start_status has answered.
     * Cancel only dismisses.
     */
    private void showTakeoverDialog(String serialNumber,String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.friendly_reminder);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.confirm_takeover, (dialog, which) -> {

            setstart_status(serialNumber,"false");
                 getDevParams(serialNumber, new DevParamCallback() {
                @Override
                public void onSuccess() {
                    // 获取设备参数成功，跳转到 WsCarVideo
                    Intent intent = new Intent(context, WsCarVideo.class);
                    intent.putExtra("serial_number", serialNumber);
                    intent.putExtra("type","my_car");
                    context.startActivity(intent);
                }

                @Override
                public void onFailure() {
                    // 获取设备参数失败，重置参数
                    m_strDevIdKey = "";
                    m_strDevId = "";
                    m_strSeries = "";
                    m_strIpPort = "";
                    Toast.makeText(context, "获取设备参数失败", Toast.LENGTH_SHORT).show();
                }
            });

        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });


        AlertDialog dialog = builder.create();
        // The layout is applied in the show listener, once the window exists, to make the dialog
        // full width, wrap its content and sit centered.
        dialog.setOnShowListener(dialogInterface -> {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
            }
        });

        dialog.show();
    }

    /**
     * shareMode 1 builds a stop-sharing dialog that sends status "共享". shareMode 2 builds a start-sharing
     * dialog that sends "正在共享". The billing options are fetched again each time the dialog opens.
     */
    private void showShareDialog(String serialNumber, int shareMode) {
        // 使用自定义布局
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_share, null);
        Spinner spinnerShareOptions = dialogView.findViewById(R.id.spinnerShareOptions);
        EditText SharePassword = dialogView.findViewById(R.id.editTextSharePassword);
        // The password field starts hidden, and only a spinner choice can reveal it.
        SharePassword.setVisibility(View.GONE);
        // The options are fetched again on every open. The dialog is built only after a code 200
        // reply, so with a failed request, another code or a parse error the user sees a toast and
        // no dialog.
        apiService.getRequest("user/car/get_description.php", response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String msg = jsonObject.getString("msg");
                int code = jsonObject.getInt("code");

                if (code == 200) {

                    List<String> descriptions = new ArrayList<>();
                    JSONObject data = jsonObject.getJSONObject("data");
                    // Entry order sets spinner positions, and position plus one is sent as
                    // billing_rules.
                    JSONArray additionalData = data.getJSONArray("additional_data");

                    for (int i = 0; i < additionalData.length(); i++) {
                        JSONObject item = additionalData.getJSONObject(i);
                        descriptions.add(item.getString("description"));
                    }
                    // This setup runs in a later main-thread turn, so the dialog below may show
                    // briefly before its spinner has an adapter.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, descriptions);
                        spinnerShareOptions.setAdapter(adapter);
                        spinnerShareOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                // Any entry whose text contains "密码" shows the password field, and
                                // every other entry hides it again.
                                if (descriptions.get(position).contains("密码")) {
                                    SharePassword.setVisibility(View.VISIBLE);
                                } else {
                                    SharePassword.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    String status="";
                    String positiveButtonText="";
                        if (shareMode==2){
                            positiveButtonText="开始共享";
                            status = "正在共享";
                        }else {
                            positiveButtonText="停止共享";
                            status = "共享";
                        }
                        // A copy is needed because status is reassigned above, and the button
                        // lambda may capture only effectively final locals.
                        String finalStatus = status;
                        builder.setView(dialogView)
                             .setPositiveButton(positiveButtonText, (dialogInterface, id) -> {
                                 // The text is read even when the field is hidden, so a
                                 // non-password option sends whatever was last typed, or "".
                                 String password = SharePassword.getText().toString();
                                 // Positions start at 0: the second option gives selectedOption 2.
                                 // With no selection the position is -1, which sends 0.
                                 int selectedOption = spinnerShareOptions.getSelectedItemPosition() + 1;
                                 shareVehicle(serialNumber,selectedOption,password, finalStatus);
                                 Log.d("showShareDialog: ",finalStatus);

                             })
                            .setNegativeButton(R.string.cancel, (dialog, id) -> {
                                dialog.cancel();
                            });

                    AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(dialogInterface -> {
                        Window window = dialog.getWindow();
                        if (window != null) {
                            WindowManager.LayoutParams params = window.getAttributes();
                            params.width = WindowManager.LayoutParams.MATCH_PARENT;//设置大小
                            params.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置大小
                            params.gravity = Gravity.CENTER;//设置居中
                            window.setAttributes(params);//然后设置属性
                        }
                    });

                    dialog.show();


                } else {

                    // For a non-200 code, the server's msg becomes the toast.
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * Only a failed request reaches the user, as a toast. A parsed reply triggers nothing here,
     * and a parse error only prints a stack trace.
     */
    private void setstart_status(String serialNumber, String start_status) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("start_status", start_status);
        apiService.postRequest("user/car/start_status.php", params, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean("success");
                String message = jsonObject.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * Sends the number, the 1-based billing rule, the target sharing status and the password. Code
     * 200 shows msg and then asks the listener to refresh. Other codes show msg only.
     */
    private void shareVehicle(String serialNumber, int billingRules, String password, String finalStatus) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("billing_rules", String.valueOf(billingRules));
        params.put("sharing_status", finalStatus);
        // A null password is sent as an empty string, so the parameter is always present.
        params.put("share_password", password != null ? password : "");

        apiService.postRequest("user/car/UpdateVehicleSharingRules.php", params, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                Log.d("shareVehicle: ", response);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    String msg = jsonObject.getString("msg");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    if (dataRefreshListener != null) {
                        dataRefreshListener.onDataRefresh();
                    }
                } else {
                    String msg = jsonObject.getString("msg");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            // Turns Volley error classes into user messages. The first matching instanceof wins
            // (NoConnectionError is a NetworkError, so the first test leaves it to its own branch),
            // and any other error falls back to the generic message.
            String errorMessage;
            if (error instanceof com.android.volley.NetworkError && !(error instanceof com.android.volley.NoConnectionError)) {
                errorMessage = "无法连接到网络";
            } else if (error instanceof com.android.volley.ServerError) {
                errorMessage = "服务器错误";
            } else if (error instanceof com.android.volley.AuthFailureError) {
                errorMessage = "认证失败";
            } else if (error instanceof com.android.volley.ParseError) {
                errorMessage = "解析错误";
            } else if (error instanceof com.android.volley.NoConnectionError) {
                errorMessage = "没有连接到互联网";
            } else if (error instanceof com.android.volley.TimeoutError) {
                errorMessage = "连接超时";
            } else {
                errorMessage = "请求失败";
            }
            // Both the chosen message and the raw error are logged under the same tag before the
            // toast.
            Log.e("Volley Error", errorMessage + " | " + error.toString());
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    /**
     * Holds the row views looked up once per holder, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView carStatus,carBattery_level,carBattery_voltage,serialNumber,carName;
        ImageView carImage;
        Button buttonStart,buttonStop,buttonDetails;

        public ViewHolder(View view) {
            super(view);
            carStatus = view.findViewById(R.id.car_status);
            carBattery_level = view.findViewById(R.id.car_battery_level);
            carBattery_voltage = view.findViewById(R.id.car_battery_voltage);
            serialNumber = view.findViewById(R.id.serial_number);
            carImage = view.findViewById(R.id.car_image);
            carName = view.findViewById(R.id.car_name);
            buttonStart = view.findViewById(R.id.button_start);
            buttonStop = view.findViewById(R.id.button_stop);
            buttonDetails = view.findViewById(R.id.button_details);

        }
    }

    /**
     * Uses fastjson instead of org.json and sends the number under "serialNumber" with type "car".
     * A network error shows a toast but calls neither callback method, so the caller gets no
     * result in that case.
     */
    private void getDevParams(String serialNumber, DevParamCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("serialNumber", serialNumber);
        params.put("type", "car");

        Log.d("getDevSerialNumber--->", serialNumber);
        apiService.postRequest("user/car/get_devices_video.php", params, response -> {
            try {
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);
                // Reading the code with fastjson's getIntValue turns a missing code into 0, which
                // counts as success.
                if (jsonObject.getIntValue("code") == 0) {
                    deviceType = jsonObject.getString("deviceType");
                    m_strDevId = jsonObject.getString("DevId");
                    m_strSeries = jsonObject.getString("series");
                    m_strIpPort = jsonObject.getString("CtlServer");
                    // For DevId "D7", the key becomes "D7|1".
                    m_strDevIdKey = m_strDevId + "|1";
                    authid = jsonObject.getString("authId");
                    authcode = jsonObject.getString("authCode");
                    Log.d("getDevParmersuccess--->", m_strDevId + "-" + m_strSeries + "-" + m_strIpPort);
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            } catch (Exception e) {
                callback.onFailure();
            }
        }, error -> {
            Toast.makeText(context, "获取设备失败，请检查是否与车辆绑定", Toast.LENGTH_SHORT).show();
        });
    }

}
