/*
 * Lists the user's cars in a RecyclerView and lets the user register a new device by serial number
 * and name. carList is shared: CarAdapter is built on it, parseData clears and refills it from the
 * get_car response, and updateUI notifies the adapter and shows the empty-state text when the list
 * is empty. fetchData runs when the view is created, on each onResume, after a successful
 * registration and when the adapter reports a refresh, so the list follows the server.
 */
package com.sollenix.qjhulian.ui.frag;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.mycar.Car;
import com.sollenix.qjhulian.ui.mycar.CarAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarFragment extends Fragment {

    private RecyclerView recyclerView;
    private CarAdapter adapter;
    /**
     * This same list instance is handed to CarAdapter, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<Car> carList = new ArrayList<>();
    private ApiService apiService;

    TextView tvNoData;

    /**
     * Notifies the adapter, then shows the no-data text only when carList holds no cars; it runs
     * after parseData so the check sees the new contents.
     */
    private void updateUI(TextView tvNoData) {
        adapter.notifyDataSetChanged();
        if (carList.isEmpty()) {
            tvNoData.setVisibility(View.VISIBLE);
        } else {
            tvNoData.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_car, container, false);

        // 初始化 ApiService
        apiService = new ApiService(getContext());

        // 初始化 RecyclerView
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new CarAdapter(getContext(), carList);
        recyclerView.setAdapter(adapter);

        // 初始化 TextView
        tvNoData = view.findViewById(R.id.tv_no_data);


        // 获取数据
        fetchData();


        // 设置刷新监听器
        adapter.setDataRefreshListener(this::fetchData);

        // Initialize add device button
        TextView addDeviceButton = view.findViewById(R.id.ing_name);
        addDeviceButton.setOnClickListener(v -> showAddDeviceDialog());

        return view;
    }

    private void showAddDeviceDialog() {
        // 加载布局文件
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_device, null);
        // Both fields are read only when the positive button is pressed; their text is passed on
        // untrimmed and may be empty, with no check before the request.
        EditText editTextSerialNumber = dialogView.findViewById(R.id.editTextSerialNumber);
        EditText editTextCarName = dialogView.findViewById(R.id.editTextCarName);

        // 创建对话框构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomDialogTheme);
        builder.setView(dialogView)
                .setTitle(R.string.add_car)
                .setPositiveButton(R.string.add_sure, (dialog, which) -> {
                    String serialNumber = editTextSerialNumber.getText().toString();
                    String carName = editTextCarName.getText().toString();
                    registerDevice(serialNumber, carName);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                });

        // 显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns null until the dialog has been shown, which is why the colours are set
        // after show().
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(Color.BLACK); // 设置确认按钮的字体颜色
        }

        if (negativeButton != null) {
            negativeButton.setTextColor(Color.BLACK); // 设置取消按钮的字体颜色
        }

        // 调整对话框的宽度
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Width is 90% of the screen width in pixels, e.g. 1080 px gives 972 after the int
            // cast; height wraps the content.
            window.setLayout((int)(metrics.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE)); // 设置白色背景

            // 设置位置居中
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER_HORIZONTAL; // 水平居中
            window.setAttributes(params);
        }
    }


    private void registerDevice(String serialNumber, String carName) {
        // 创建请求参数
        Map<String, String> params = new HashMap<>();
        params.put("serial_number", serialNumber);
        params.put("name", carName);


        // Posts serial_number and name. Code 200 shows a success toast and reloads the list, any
        // other code shows the server's msg, and a body that cannot be parsed is logged with a
        // parse error toast.
        apiService.postRequest(
                "user/car/DeviceRegistration.php",
                params,
                response -> {
                    // The user may have left the tab before the answer; then there is nothing to show.
                    if (getContext() == null) return;
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        int code = jsonResponse.getInt("code");
                        if (code == 200) {
                            Toast.makeText(getContext(), "设备添加成功", Toast.LENGTH_SHORT).show();
                            fetchData();
                        } else {
                            String errorMessage = jsonResponse.getString("msg");
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
                        Log.d("showBillingRuleDialog: ",response);
                    }
                },
                error -> {
                    if (getContext() == null) return;
                    Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show();
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes made elsewhere since the fragment was last
        // visible.
        fetchData(); // 数据请求
    }

    private void fetchData() {
        // 直接调用apiService的getRequest方法
        apiService.getRequest("user/car/get_car.php", response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        parseData(jsonResponse);
                        updateUI(tvNoData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        updateUI(tvNoData);
                    }
                },
                error -> {
                    // 保持原有UI状态
                }
        );
    }

    private void parseData(JSONObject jsonResponse) {
        try {
            // Reads data.additional_data, where each entry must carry all eight string fields. The
            // catch wraps the whole loop, so a missing key ends parsing at that entry, and cars
            // added before it stay in the list.
            JSONObject dataObject = jsonResponse.getJSONObject("data");
            Log.d("parseData: ", String.valueOf(jsonResponse));

            JSONArray additionalDataArray = dataObject.getJSONArray("additional_data");

            // Clearing before the loop keeps a reload from showing cars twice.
            carList.clear();

            for (int i = 0; i < additionalDataArray.length(); i++) {
                JSONObject carObject = additionalDataArray.getJSONObject(i);

                Car car = new Car(
                        carObject.getString("serial_number"),
                        carObject.getString("name"),
                        carObject.getString("photo_url"),
                        carObject.getString("status"),
                        carObject.getString("battery_level"),
                        carObject.getString("voltage"),
                        carObject.getString("vehicle_status"),
                        carObject.getString("sharing_status")
                );

                carList.add(car);
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
