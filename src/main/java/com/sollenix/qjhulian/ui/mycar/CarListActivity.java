package com.sollenix.qjhulian.ui.mycar;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sollenix.qjhulian.R;

// CarListActivity 负责展示车辆列表
public class CarListActivity extends AppCompatActivity {

    /**
     * A fresh MyCarFragment is put in only on the first create; on recreation the restored one
     * stays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);

        // 获取 ActionBar 并设置背景色为浅蓝色
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#90CAF9"));
            actionBar.setBackgroundDrawable(colorDrawable);
        }

        // 设置 ActionBar 标题为资源文件中的字符串
        getSupportActionBar().setTitle(R.string.xx_car);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // 显示 MyCarFragment
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new MyCarFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up is handled as Back. Returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }
}
