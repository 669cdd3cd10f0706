/*
 * Binds a list of shared cars to RecyclerView rows, inflating a list row when layoutType is 0 and
 * a card row otherwise, and wires each row's start button to server requests made through
 * ApiService. Binding labels, colors and badges each row from the Share's driver, status and
 * sharing mode, and reads a "type" value from the "MyPreferences" shared preferences to decide
 * whether list rows show the button. A list row's button posts drive_car.php and, on code 200,
 * calls getDevParams to fill the adapter's device fields before opening WsCarVideo. A card row's
 * button either posts the same request and shows the server's notice, or asks for a password and
 * posts ShareVehicleAuth.php. The device fields are held by the adapter rather than the row, so
 * every successful fetch overwrites the previous one.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.UserLoginActivity;
import com.sollenix.qjhulian.ui.frag.GridSpacingItemDecoration;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {

    /**
     * Read only by showDescriptionDialog, which returns early while this refers to a dialog that
     * is still showing.
     */
    private AlertDialog currentDialog = null;

    /**
     * Held by reference and read directly by getItemCount and onBindViewHolder, so a caller that
     * changes this list must notify the adapter.
     */
    private List<Share> shares;

    private Context context;
    /**
     * Only 0 and 1 have click behavior: any other nonzero value still inflates the card layout,
     * but the start button's listener then does nothing and the card sizing block is skipped.
     */
    private int layoutType; // 0为列表布局，否则为卡片布局
    /**
     * type is replaced from shared preferences on every bind, so the constructor's value lasts
     * only until the first row is bound.
     */
    private String deviceType,type;
    /**
     * Set by getDevParams when get_devices_video.php answers with code 0; the failure path in
     * requestDriveAndOpenVideo resets the first four to empty strings but leaves authid and
     * authcode as they were.
     */
    private String m_strDevId,m_strSeries,m_strIpPort,m_strDevIdKey,authid,authcode;


    private ApiService apiService;

    public ShareAdapter(Context context, List<Share> shares, int layoutType, String type) {
        this.context = context;
        this.shares = shares;
        this.layoutType = layoutType;
        this.apiService = new ApiService(context);
        this.type = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The choice is fixed per adapter, so all rows use one layout and viewType is not
        // consulted.
        int layoutResource = layoutType == 0 ? R.layout.list_share_car : R.layout.item_card;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Share share = shares.get(position);

        holder.carName.setText(share.getName());
        holder.carStatus.setText(share.status());
        holder.carBattery_voltage.setText(share.voltage());
        holder.carBattery_level.setText(share.battery_level());
        holder.buttonStart.setText(share.vehicle_status());
        // ing_name first shows the sharing mode, but the driver check below overwrites it with the
        // driver's name when there is one.
        holder.ing_name.setText(share.ing_name());
        holder.share_name.setText(share.share_name());

        Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");

        // Hidden on every bind so that a recycled row shows the VIP badge only when the
        // sharing-mode check below turns it back on.
        holder.top1vipImage.setVisibility(View.GONE);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE); //框架
        float roundedRadius = GridSpacingItemDecoration.dpToPx(10);
        float squareRadius = 0;
        // The corner radii are x/y pairs for top-left, top-right, bottom-right and bottom-left.
        // Here the top-left and bottom-right corners are rounded by 10dp and the other two stay square.
        float[] radii = {roundedRadius, roundedRadius, squareRadius, squareRadius, roundedRadius, roundedRadius, squareRadius, squareRadius}; //圆角弧度
        drawable.setCornerRadii(radii); //四个角分别设置
        // 检查驾驶者字段
        if (!Objects.equals(share.driver(), "null")) {
            holder.statusTextView.setText(R.string.car_driving);
            holder.ing_name.setText(share.driver());
            // The background color is set in two places; for the "共享" mode the later call near the
            // end of bind wins because it runs afterwards.
            drawable.setColor(ContextCompat.getColor(context, R.color.share_jsz_out_type));
            holder.iconImageView.setImageResource(R.drawable.site_jsz);
        } else {
            // A recycled holder may still show the driving label of the car it showed before.
            holder.statusTextView.setText(R.string.share_car);
            holder.iconImageView.setImageDrawable(null);
        }

        // With the default "-1" or any value other than "0" or "1", list rows leave the button's
        // visibility as the layout or a previously bound row left it.
        type = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("type", "-1");

        // Only list rows apply this rule; card rows always keep the button as inflated.
        if (layoutType == 0) {
            Log.e("checkReservation: ", type);
            if (Objects.equals(type, "0")) {
                holder.buttonStart.setVisibility(View.GONE);
            } else if (Objects.equals(type, "1")) {
                // In mode "1" the button is shown for every status except "离线".
                if (!Objects.equals(share.status(), "离线")) {
                    holder.buttonStart.setVisibility(View.VISIBLE);
                } else {
                    holder.buttonStart.setVisibility(View.GONE);
                }
            }
        }

        Glide.with(context).load(share.getImageUrl()).into(holder.carImage);

        // Only these two statuses set a color; any other status keeps the TextView's current
        // color, which on a recycled holder may come from an earlier row.
        if ("在线".equals(share.status())) {
            holder.carStatus.setTextColor(ContextCompat.getColor(context, R.color.colorOnline));
        }
        if ("占有".equals(share.status())) {
            holder.carStatus.setTextColor(ContextCompat.getColor(context, R.color.theme_color1));
        }

        // 根据ing_name的值设置文本颜色
        if ("免费".equals(share.ing_name())) {
            holder.ing_name.setTextColor(ContextCompat.getColor(context, R.color.colorOnline));
        } else if ("密码".equals(share.ing_name())) {
            holder.ing_name.setTextColor(ContextCompat.getColor(context, R.color.colorOffline));
        } else if ("共享".equals(share.ing_name())) {
            holder.ing_name.setTextColor(ContextCompat.getColor(context, R.color.colorOnline));
            drawable.setColor(ContextCompat.getColor(context, R.color.share_gx_out_type));
        } else {
            // Any sharing mode other than the three above shows a VIP badge whose image depends on
            // share.getvip().
            holder.top1vipImage.setVisibility(View.VISIBLE);
            // The host comes from the system property "qjhulian.apphost.host" or the given
            // fallback; for example, a vip value of 3 yields the path "/app/img/vip/new_3.png"
            // under that host.
            String imageUrl = System.getProperty("qjhulian.apphost.host", "https://app-host.example") + "/app/img/vip/new_" + share.getvip() + ".png";
            Glide.with(context).load(imageUrl).into(holder.top1vipImage);
        }

        // Applied after both color steps so the row gets whichever color was chosen last, or none
        // when neither step set one.
        holder.roundedLayout.setBackground(drawable);
        // Both the share and layoutType are captured when the row is bound. Card rows are gated by
        // sharing mode and status; list rows go straight to requestDriveAndOpenVideo.
        holder.buttonStart.setOnClickListener(v -> {
            // These are read when the button is pressed, from the Share captured at bind time.
            String serialNumber = share.getSerialNumber();
            String sharing = share.ing_name();
            String vehicleStatus = share.status();
            if (layoutType == 1) {
                if (sharing.equals("共享")) {
                    // For the "共享" mode: "占有" and "离线" only show a toast, and every other status
                    // goes on to the drive request.
                    if(vehicleStatus.equals("占有")){
                        Toast.makeText(context, "车辆暂未开启围观模式", Toast.LENGTH_SHORT).show();
                    }else if(vehicleStatus.equals("离线")){
                        Toast.makeText(context, "车辆未上线", Toast.LENGTH_SHORT).show();
                    }else{
                        requestDriveAndShowNotice(serialNumber);
                        Log.d("onBindViewHolder", "共享");
                    }

                } else if (sharing.equals("密码")) {
                    Log.d("onBindViewHolder", "密码");
                    // The "密码" mode needs a password first, which the dialog passes on to
                    // ShareVehicleAuth.
                    showPasswordDialog(serialNumber);
                } else if (sharing.equals("免费")) {
                    requestDriveAndShowNotice(serialNumber);
                } else {
                    Toast.makeText(context, "车辆暂未开启围观模式", Toast.LENGTH_SHORT).show();
                }
            } else if (layoutType == 0) {
                requestDriveAndOpenVideo(serialNumber);
            }
        });

        if (layoutType == 1) {
            // 获取屏幕宽度
            Resources resources = Resources.getSystem();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;

            // 计算卡片宽度
            int desiredCardWidth = (screenWidth / 2) - (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());

            // 设置 cardView 的宽度
            ViewGroup.LayoutParams cardViewParams = holder.cardView.getLayoutParams();
            // The existing LayoutParams object is changed in place, which is why requestLayout is
            // called at the end of this block.
            cardViewParams.width = desiredCardWidth;

            // 计算 car_st 内部元素的宽度
            int desiredInnerWidth = desiredCardWidth - (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 32, resources.getDisplayMetrics());

            // 设置 car_st 内部车状态的宽度
            if (holder.car_st != null) {
                ViewGroup.LayoutParams carStParams = holder.car_st.getLayoutParams();
                carStParams.width = desiredInnerWidth;
            }

            // 设置 carImage 的宽度
            if (holder.carImage != null) {
                ViewGroup.LayoutParams carImageParams = holder.carImage.getLayoutParams();
                carImageParams.width = desiredInnerWidth;
            }

            // 设置 car_sy 内部元素的边距（上下左右各16dp）
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, holder.itemView.getResources().getDisplayMetrics());
            holder.car_sy.setPadding(padding, padding, padding, padding);

            // 请求布局更新
            holder.cardView.requestLayout();
        }



    }

    /**
     * Opened when drive_car.php answers with code 300; the positive button leads to
     * UserLoginActivity.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("登录提醒");
        builder.setMessage("登录账号，可以查看更多内容。");

        // 设置对话框按钮
        builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击去登录按钮，跳转到登录页面
                navigateToLogin();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 点击取消按钮，关闭对话框
                dialog.dismiss();
            }
        });

        // 显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void navigateToLogin() {
        // 创建 Intent 跳转到 UserLoginActivity
        Intent intent = new Intent(context, UserLoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Runs two requests in sequence: drive_car.php first, then get_devices_video.php through
     * getDevParams, and WsCarVideo opens only after both succeed.
     */
    private void requestDriveAndOpenVideo(String serialNumber){
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);

        apiService.postRequest("user/car/drive_car.php", params, response -> {
            try {
                // 在这里处理响应数据
                Log.d("show: ", response);
                JSONObject jsonResponse = new JSONObject(response);
                // msg is read before code, so a response without "msg" ends in the parse-error
                // toast even when its code is 200.
                String msg = jsonResponse.getString("msg");

                // 检查响应中的状态码
                int code = jsonResponse.getInt("code");

                if (code == 200) {

                    // 请求成功，处理数据
                    JSONObject dataObject = jsonResponse.getJSONObject("data");


                    // getDevParams stores the device values in the adapter's fields before calling
                    // onSuccess; WsCarVideo is started with only the serial number and the type
                    // "share_a".
                    getDevParams(serialNumber, new DevParamCallback() {
                        @Override
                        public void onSuccess() {
                            // Intent跳转到WsCarVideo活动
                            Intent intent = new Intent(context, WsCarVideo.class);
                            intent.putExtra("serial_number", serialNumber);
                            intent.putExtra("type", "share_a");
                            context.startActivity(intent);
                        }

                        @Override
                        public void onFailure() {
                            m_strDevIdKey = "";
                            m_strDevId = "";
                            m_strSeries = "";
                            m_strIpPort = "";
                            Toast.makeText(context, "获取设备参数失败", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (code == 300) {

                    showLoginDialog();

                } else {
                    // 请求失败，处理失败情况
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // 在这里处理JSON解析错误
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            // 处理错误
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Posts the same drive_car.php request with the same code handling as
     * requestDriveAndOpenVideo, but on code 200 it shows the server's description in a notice
     * dialog instead of fetching device parameters.
     */
    private void requestDriveAndShowNotice(String serialNumber) {
        // 先发送post请求
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);

        apiService.postRequest("user/car/drive_car.php", params, response -> {
            try {
                // 在这里处理响应数据
                Log.d("show: ", response);
                JSONObject jsonResponse = new JSONObject(response);
                String msg = jsonResponse.getString("msg");

                // 检查响应中的状态码
                int code = jsonResponse.getInt("code");

                if (code == 200) {

                    // 请求成功，处理数据
                    JSONObject dataObject = jsonResponse.getJSONObject("data");
                    // The description must be present in "data"; if it is absent the parse-error
                    // toast appears and no dialog opens.
                    String description = dataObject.getString("description");
                    showDriveNoticeDialog(serialNumber, description);

                } else if (code == 300) {

                    showLoginDialog();

                } else {
                    // 请求失败，处理失败情况
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // 在这里处理JSON解析错误
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            // 处理错误
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }

    private void showPasswordDialog (String serialNumber){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("注意事项");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_password_input, null);
        builder.setView(dialogView);

        // 获取输入框对象
        EditText passwordInput = dialogView.findViewById(R.id.password_input);

        // 获取显示密码提示的文本视图
        TextView passwordPrompt = dialogView.findViewById(R.id.password_prompt);

        // 设置密码提示文本
        passwordPrompt.setText("请联系车主获取密码");

        // The password is read when the button is pressed and sent as typed, so an empty field
        // still posts an empty string.
        builder.setPositiveButton("驾驶", (dialog, which) -> {
            String password = passwordInput.getText().toString();
            // 调用 ShareVehicleAuth 方法，并传递密码参数
            ShareVehicleAuth(serialNumber, password);
        });

        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Displays the description from drive_car.php; AlertDialog closes itself when either button is
     * pressed.
     */
    private void showDriveNoticeDialog (String serialNumber, String description){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("注意事项");
        builder.setMessage(description);

        builder.setPositiveButton("确认驾驶", (dialog, which) -> {
        });

        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sends the serial number and the typed password to ShareVehicleAuth.php; on any code other
     * than 200 the server's "msg" is shown.
     */
    private void ShareVehicleAuth(String serialNumber, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("password", password);

        apiService.postRequest("user/car/ShareVehicleAuth.php", params, response -> {
            try {

                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");

                if (code == 200) {

                } else {

                    // 请求失败，处理失败情况
                    String msg = jsonResponse.getString("msg");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // 在这里处理JSON解析错误
                Toast.makeText(context, "解析错误", Toast.LENGTH_SHORT).show();
                Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            // 处理错误
            Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * Returns without showing anything while currentDialog holds a dialog that is still on screen.
     */
    private void showDescriptionDialog(String description) {

        if (currentDialog != null && currentDialog.isShowing()) {
            return; // 如果已经有一个 AlertDialog 正在显示，则不执行后续代码
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("电池规则")
                .setMessage(description)
                .setPositiveButton("确定", (dialog, id) -> dialog.dismiss()); // 添加确定按钮

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    public int getItemCount() {
        return shares.size();
    }

    //从接口获取设备参数
    private void getDevParams(String serialNumber, DevParamCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("serialNumber", serialNumber);
        params.put("type", "share");

        Log.d("getDevSerialNumber--->", serialNumber);
        apiService.postRequest("user/car/get_devices_video.php", params, response -> {
            try {
                // 解析返回的JSON数据
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);

                // 检查返回的数据是否有效
                int code = jsonObject.getIntValue("code");
                // fastjson's getIntValue returns 0 when "code" is missing, so a response without
                // that key is treated as a success.
                if (code == 0) {
                    deviceType = jsonObject.getString("deviceType");
                    m_strDevId = jsonObject.getString("DevId");
                    m_strSeries = jsonObject.getString("series");
                    m_strIpPort = jsonObject.getString("CtlServer");
                    // The key is the device id followed by "|1"; for a DevId of "A1" it becomes
                    // "A1|1".
                    m_strDevIdKey = m_strDevId + "|1";
                    authid = jsonObject.getString("authId");
                    authcode = jsonObject.getString("authCode");

                    Log.d("getDevParmersuccess--->", m_strDevId+"-"+m_strSeries+"-"+m_strIpPort);
                    // 调用成功回调
                    callback.onSuccess();
                } else {
                    // 调用失败回调
                    callback.onFailure();
                }
            } catch (Exception e) {
                // 调用失败回调
                callback.onFailure();
            }
        }, error -> {
            // 处理网络请求失败的情况
            Toast.makeText(context, "获取设备失败，请检查是否与车辆绑定", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Looks up each row's views once; the list and card layouts share this holder, so any view the
     * inflated layout lacks stays null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView serialNumber;
        ImageView carImage;
        TextView carName;
        TextView carStatus;
        TextView carBattery_voltage;
        TextView car_statusq;
        TextView carBattery_level;
        TextView car_battery_voltageq;
        TextView car_battery_levelq;
        TextView ing_name;
        Button buttonStart;

        TextView billing_name;

        TextView share_name;

        CardView cardView;

        LinearLayout car_st;

        LinearLayout car_sy;

        ImageView top1vipImage;

        LinearLayout roundedLayout;
        ImageView iconImageView;
        TextView statusTextView;


        public ViewHolder(View itemView) {
            super(itemView);
            serialNumber = itemView.findViewById(R.id.serial_number);
            carImage = itemView.findViewById(R.id.car_image);
            carName = itemView.findViewById(R.id.car_name);
            carStatus = itemView.findViewById(R.id.car_status);
            carBattery_level = itemView.findViewById(R.id.car_battery_level);
            carBattery_voltage = itemView.findViewById(R.id.car_battery_voltage);
            ing_name = itemView.findViewById(R.id.ing_name);
            buttonStart = itemView.findViewById(R.id.button_start);


            billing_name = itemView.findViewById(R.id.billing_name);


            share_name = itemView.findViewById(R.id.share_name);


            cardView = itemView.findViewById(R.id.card_view);

            car_st = itemView.findViewById(R.id.car_st);

            car_sy = itemView.findViewById(R.id.car_sy);

            top1vipImage = itemView.findViewById(R.id.top1vipImage);

            // The rounded background, icon and label for the driver and sharing state are found by
            // their share_gx ids and are set on every bind.
            roundedLayout = itemView.findViewById(R.id.share_gx_out);

            iconImageView = itemView.findViewById(R.id.share_gx_icon);
            statusTextView = itemView.findViewById(R.id.share_gx_text);

        }
    }
}
