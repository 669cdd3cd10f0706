/*
 * Screen listing remote devices, shown without a title bar and with a light status bar, whose back
 * icon behaves like the system back key.
 */
package com.sollenix.qjhulian.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.service.BaseActivity;

public class RemoteDeviceListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this line has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_remotedevicelist);
        setToolbar();

        // This replaces all system UI flags with just the light-status-bar flag, which darkens the
        // status bar icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    }

    private void setToolbar() {
        ImageView SceneManageBack = findViewById(R.id.my_scene_back);


        SceneManageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

}
