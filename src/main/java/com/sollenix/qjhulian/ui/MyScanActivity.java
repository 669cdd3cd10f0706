/*
 * Scanner screen built on the library's ScanCodeActivity that supplies its own layout and adds a
 * close button that finishes the activity.
 */
package com.sollenix.qjhulian.ui;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.sollenix.qjhulian.R;
import com.yxing.ScanCodeActivity;

public class MyScanActivity extends ScanCodeActivity {

    private AppCompatButton closeButton;

    @Override
    public void initData() {
        super.initData();
        // The button is looked up in the layout from getLayoutId, so if that layout lacks the id
        // x, the next line throws.
        closeButton = findViewById(R.id.x);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyScanActivity.this.finish();
            }
        });
    }
    @Override
    public int getLayoutId() {
        return R.layout.activity_myscan;//设置布局
    }

}
