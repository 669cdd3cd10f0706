// Stand-in for YXing's camera scanner com.yxing.ScanCodeActivity. There is no camera here: the
// screen shows getLayoutId() and runs initData() like the real one, but decodes nothing. A code
// only comes back when the caller hands one in as the String extra "code" of the starting Intent:
// the activity then finishes with RESULT_OK and that "code", as the real one does on a scan.
package com.yxing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ScanCodeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initData();
        String code = getIntent().getStringExtra("code");
        if (code != null) {
            setResult(RESULT_OK, new Intent().putExtra("code", code));
            finish();
        }
    }

    public abstract int getLayoutId();

    public void initData() {
        // the real scanner starts its camera preview here; there is no camera on this host
    }
}
