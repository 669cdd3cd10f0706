/*
 * Lists the user's cars and lets them register a new device by serial number. onCreateView builds
 * the RecyclerView around carList, fetches data, and wires the adapter's refresh callback and the
 * add-device dialog. Every fetch parses "data.additional_data" into carList in place, notifies the
 * CarAdapter that holds the same list, and toggles the empty placeholder. A successful
 * registration triggers a refetch, and onResume fetches again each time the fragment returns to
 * the foreground.
 */
package com.sollenix.qjhulian.ui.mycar;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of cars.
 */
public class MyCarFragment extends Fragment {

    /**
     * The adapter keeps this same instance, so it must be cleared and filled in place rather than
     * replaced.
     */
    private List<Car> carList = new ArrayList<>();
    private CarAdapter adapter;
    private ApiService apiService;
    TextView tvNoData;
    private RecyclerView recyclerView;

    /**
     * Shows the "no data" view only when carList is empty after a fetch, including a fetch whose
     * parse failed.
     */
    private void updateUI(TextView tvNoData) {
        adapter.notifyDataSetChanged(); // 通知适配器刷新数据

        if (carList.isEmpty()) {
            tvNoData.setVisibility(View.VISIBLE); // 显示为空的占位符
        } else {
            tvNoData.setVisibility(View.GONE); // 隐藏占位符
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_car, container, false);
        apiService = new ApiService(getContext());

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CarAdapter(getContext(), carList);
        recyclerView.setAdapter(adapter);

        tvNoData = view.findViewById(R.id.tv_no_data);
        // onResume follows onCreateView, so the first display sends this request and one more from
        // onResume.
        fetchData();

        // Lets the adapter ask for a reload, for example after an action on one of its rows.
        adapter.setDataRefreshListener(() -> fetchData());


        TextView textView = view.findViewById(R.id.ing_name);
        // The ing_name text view acts as the "add device" button.
        textView.setOnClickListener(v -> showAddDeviceDialog());
        return view;
    }

    private void showAddDeviceDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog attaches the view itself.
        View dialogView = inflater.inflate(R.layout.dialog_add_device, null);

        // Finding views from dialog layout
        EditText editTextSerialNumber = dialogView.findViewById(R.id.editTextSerialNumber);
        EditText editTextCarName = dialogView.findViewById(R.id.editTextCarName);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView)
                .setTitle("添加设备")
                .setPositiveButton("添加", (dialog, id) -> {
                    // Fields are read as typed, with no trimming or empty check, and then sent as
                    // serial_number and name.
                    String serialNumber = editTextSerialNumber.getText().toString();
                    String carName = editTextCarName.getText().toString();
                    // Call method to handle adding device
                    registerDevice(serialNumber, carName);
                })
                .setNegativeButton("取消", (dialog, id) -> dialog.dismiss());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void registerDevice(String serialNumber, String name) {

        Map<String, String> postData = new HashMap<>();
        postData.put("serial_number", serialNumber);
        postData.put("name", name);


        apiService.postRequest("user/car/DeviceRegistration.php", postData, response -> {
            // The user may have left the screen before the answer; then there is nothing to show.
            if (getContext() == null) return;
            try {
                JSONObject jsonObject = new JSONObject(response);
                // The server's code field decides success; any value other than 200 shows the
                // server's msg as the toast.
                if (jsonObject.getInt("code") == 200) {
                     Toast.makeText(getContext(), "设备添加成功", Toast.LENGTH_SHORT).show();
                     fetchData();
                } else {
                    String message = jsonObject.getString("msg");
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A body that is not JSON or lacks code or msg ends here, and the raw response is
                // logged.
                e.printStackTrace();
                Toast.makeText(getContext(), "解析错误", Toast.LENGTH_SHORT).show();
                    Log.d("showBillingRuleDialog: ", response);
            }
        }, error -> {
            if (getContext() == null) return;
            // 网络请求失败处理
            Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchData();
    }

    private void fetchData() {
        // Errors are ignored, so a failed request leaves the current list and placeholder as they
        // are.
        apiService.getRequest("user/car/get_car.php", response -> {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                parseData(jsonResponse);
                // updateUI notifies again after parseData's own notify and then sets the
                // placeholder.
                updateUI(tvNoData); // 传递空文本视图给 updateUI
            } catch (JSONException e) {
                e.printStackTrace();
                updateUI(tvNoData); // 如果发生异常，确保更新UI
            }
        }, error -> {
            // 忽略错误
        });
    }

    private void parseData(JSONObject response) {
        try {
            // A missing "data" or "additional_data" key throws before the clear, so the old list
            // stays on screen.
            JSONObject data = response.getJSONObject("data");
            Log.d("parseData: ", String.valueOf(response));
            JSONArray additionalData = data.getJSONArray("additional_data");
            // Any missing field in an entry throws after the clear and leaves only the cars parsed
            // before it.
            carList.clear();
            for (int i = 0; i < additionalData.length(); i++) {
                JSONObject carData = additionalData.getJSONObject(i);
                Car car = new Car(
                        carData.getString("serial_number"),
                        carData.getString("name"),
                        carData.getString("photo_url"),
                        carData.getString("status"),
                        carData.getString("battery_level"),
                        carData.getString("voltage"),
                        carData.getString("vehicle_status"),
                        carData.getString("sharing_status")
                );
                carList.add(car);
            }
            // The catch block below does not notify, so a partial list is only shown by the later
            // updateUI call.
            adapter.notifyDataSetChanged();  // 确保使用 adapter 实例调用 notifyDataSetChanged()
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
