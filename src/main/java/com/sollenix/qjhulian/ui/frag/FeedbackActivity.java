/*
 * Takes the text from one input box and posts it as the single form field content when the submit
 * button is tapped. The screen closes only when the server answers code 200; otherwise it stays
 * open so the user can try again.
 */
package com.sollenix.qjhulian.ui.frag;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's feedback text to the server.
 */
public class FeedbackActivity extends AppCompatActivity {

    private EditText etFeedback;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3")));
            actionBar.setTitle("意见反馈");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        etFeedback = findViewById(R.id.et_feedback);
        apiService = new ApiService(this);
        findViewById(R.id.btn_submit).setOnClickListener(v -> submitFeedback());
    }

    private void submitFeedback() {
        // Trimming first means input made only of spaces or line breaks counts as empty and sends
        // nothing.
        String content = etFeedback.getText().toString().trim();
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("content", content);

        apiService.postRequest("user/set/submit_feedback.php", params,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // msg is toasted before the code is checked, so success and refusal both
                        // show it; if code is missing, getInt throws after that toast and
                        // parse_err follows.
                        String msg = jsonResponse.optString("msg");
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        if (jsonResponse.getInt("code") == 200) {
                            finish();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show()
        );
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
