/*
 * Lets the user appeal a booking for the order id passed in the "tvOrderId" extra by choosing one
 * of seven reason buttons, attaching an image and submitting. Picking an image previews it with
 * Glide, fetches temporary OSS credentials from the backend, then uploads the image to OSS under a
 * time-stamped name. Only a finished upload sets uploadedObjectName, and submitComplaint refuses
 * to send until it is set, so the steps run picker, credential fetch, upload, then submit. The
 * steps share their state through selectedImageUri, currentCredentials, uploadedObjectName and
 * selectedReasonButton.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.ApiService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingComplaintsActivity extends AppCompatActivity {

    private static final int PICK_IMAGE_REQUEST = 100;
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int REQUEST_IMAGE_PICK = 1001;
    private ImageView ivPreview;
    private Button btnOtherReason;
    private EditText etOtherReason;
    private Uri selectedImageUri; // 全局存储图片URI
    /**
     * The reason button currently marked selected, or null before any choice; submitComplaint uses
     * its label as the reason text.
     */
    private Button selectedReasonButton;
    private String orderId;
    /**
     * Object name of the finished upload for the current image; null means nothing usable is
     * attached yet, which blocks submission.
     */
    private String uploadedObjectName;
    /**
     * Credentials from the last successful fetch; they also supply the bucket, endpoint and folder
     * used to build object names.
     */
    private STSDataBean currentCredentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_complaints);

        //设置标题栏
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#78c5c3"))); // 设置背景颜色
        }

        getSupportActionBar().setTitle(R.string.appointment_appeal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //控件绑定
        ivPreview = findViewById(R.id.iv_preview);
        btnOtherReason = findViewById(R.id.btn_reason7);
        etOtherReason = findViewById(R.id.et_other_reason);

        //获取参数
        orderId = getIntent().getStringExtra("tvOrderId");

        // 上传控件点击
        findViewById(R.id.upload_container).setOnClickListener(v -> openImagePicker());

        // 原因选择按钮
        setupReasonButtons();

        // 提交按钮
        findViewById(R.id.btn_submit).setOnClickListener(v -> submitComplaint());


    }

    private void setupReasonButtons() {
        int[] buttonIds = {
                R.id.btn_reason1, R.id.btn_reason2,
                R.id.btn_reason3, R.id.btn_reason4,
                R.id.btn_reason5, R.id.btn_reason6,
                R.id.btn_reason7
        };

        // Each listener captures its own button, so the handler knows which one was tapped.
        // Selection stays single because the previous button is cleared before the new one is
        // marked, and tapping the selected button again clears it and then re-selects it.
        for (int id : buttonIds) {
            Button btn = findViewById(id);
            btn.setOnClickListener(v -> {
                //如果有选中前一个 则让前一个取消选中
                if (selectedReasonButton != null) {
                    selectedReasonButton.setSelected(false);
                }
                //当前按钮选中
                btn.setSelected(true);
                //存储当前选中按钮
                selectedReasonButton = btn;
                // 处理其他原因输入框
                if (btn == btnOtherReason) {
                    etOtherReason.setVisibility(View.VISIBLE);
                } else {
                    etOtherReason.setVisibility(View.GONE);
                }
            });
        }
    }

    private void openImagePicker() {
        //打开系统文档选择器选择图片
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result intent changes nothing, so any earlier image and
        // its upload stay in place.
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == RESULT_OK && data != null) {
            selectedImageUri = data.getData();
            uploadedObjectName = null; // the new image is sent only once its upload succeeds

            ImageView ivPreview = findViewById(R.id.iv_preview);
            ivPreview.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(selectedImageUri)
                    .into(ivPreview);

            //选择图片后 访问后台服务器 获取图片OSS上传凭证
            fetchSTSCredentials();
        }
    }

    /**
     * 获取OSS上传凭证
     */

    private void fetchSTSCredentials() {
        //通过实例化调用方法传递
        ApiService apiService = new ApiService(this);
        //后台接口
        String endpoint = "oss/getOssUploadToken.php";

        // New credentials are requested for every picked image. Only code 200 with a "data" object
        // stores them and starts the upload. Any other code shows the server's msg and leaves the
        // new image un-uploaded, so submission stays blocked. A missing key throws JSONException,
        // which is only logged, and the user sees no message.
        apiService.getRequest(endpoint, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // 检查接口返回code字段
                    int code = jsonResponse.getInt("code");
                    if (code == 200) {
                        JSONObject data = jsonResponse.getJSONObject("data");

                        // 存储临时凭证到内存变量
                        currentCredentials = new STSDataBean(
                                data.getString("accessKeyId"),
                                data.getString("accessKeySecret"),
                                data.getString("securityToken"),
                                data.getString("expiration"),
                                data.getString("bucket"),
                                data.getString("endpoint"),
                                data.getString("dir")
                        );

                        // Runs after currentCredentials is assigned, because uploadImageToOSS
                        // returns at once while it is null.
                        uploadImageToOSS();

                        Log.d("BookingComSuccess:", jsonResponse.getString("msg"));

                    } else {
                        String errorMessage = jsonResponse.getString("msg");
                        Log.d("BookingComSuccess err:", errorMessage);
                        Toast.makeText(BookingComplaintsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("BookingComSuccess err:", "解析响应失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BookingComplaintsActivity.this, R.string.req_err, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void uploadImageToOSS() {
        // Without credentials or a picked image there is nothing to send.
        if (currentCredentials == null || selectedImageUri == null) return;

        // 生成唯一文件名（防重复）
        String originalFileName = "img_" + System.currentTimeMillis() + ".jpg";
        // The server's dir is prefixed as-is, so a dir of "appeal/" gives "appeal/img_12345.jpg";
        // no separator is added.
        String objectName = currentCredentials.dir + originalFileName;

        // 初始化OSS客户端
        OSSUtils.initOSS(this, currentCredentials);

        // 开始上传
        OSSUtils.uploadFile(
                currentCredentials.bucket,
                objectName,
                selectedImageUri,
                this,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        // Posted to the UI thread so uploadedObjectName is written on the same thread
                        // that reads it in submitComplaint.
                        runOnUiThread(() -> {
                            // 获取访问地址
                            String ossUrl = "https://" + currentCredentials.bucket
                                    + "." + currentCredentials.endpoint
                                    + "/" + objectName;
                            // The URL is only logged; the backend receives the object name, not
                            // this URL.
                            Log.d("上传成功！URL：", ossUrl);

                            uploadedObjectName = objectName;
                        });
                    }

                    @Override
                    public void onFailure(PutObjectRequest request,
                                          ClientException clientEx,
                                          ServiceException serviceEx) {
                        String errorMsg;
                        // A client-side exception takes precedence; otherwise the service's error
                        // code and raw message are shown. In either case uploadedObjectName stays
                        // null.
                        if (clientEx != null) {
                            errorMsg = "上传失败: " + clientEx.getMessage();
                        } else {
                            errorMsg = "上传失败: " + serviceEx.getErrorCode()
                                    + " - " + serviceEx.getRawMessage();
                        }
                        runOnUiThread(() -> {
                            Toast.makeText(BookingComplaintsActivity.this,
                                    errorMsg,
                                    Toast.LENGTH_LONG).show();
                        });
                    }
                }
        );
    }

    /**
     * Checks run in this order: image (picked and uploaded), then reason, then free text for the
     * other-reason button. The first failure shows a toast and returns without sending.
     */
    private void submitComplaint() {
        // An image that is picked but still uploading, or whose credential fetch or upload failed,
        // has a null uploadedObjectName and is refused here just like a missing image.
        if (selectedImageUri == null || uploadedObjectName == null) {
            Toast.makeText(this, R.string.please_upload_image, Toast.LENGTH_SHORT).show();
            return;
        }

        if (selectedReasonButton == null) {
            Toast.makeText(this, R.string.please_select_reason, Toast.LENGTH_SHORT).show();
            return;
        }

        String reason = selectedReasonButton.getText().toString();
        // For the other-reason button the typed text is appended after a full-width colon, e.g. a
        // label L and text "late" give "L：late". Text that is blank after trimming is refused.
        if (selectedReasonButton == btnOtherReason) {
            String otherReason = etOtherReason.getText().toString().trim();
            if (otherReason.isEmpty()) {
                Toast.makeText(this, R.string.please_enter_specific_reason, Toast.LENGTH_SHORT).show();
                return;
            }
            reason += "：" + otherReason;
        }

        //POST方法通知后端
        Map<String, String> appealParams = new HashMap<>();
        appealParams.put("order_id", orderId);
        appealParams.put("reason", reason);
        // image_url carries uploadedObjectName, the object name of the picked image's finished upload.
        appealParams.put("image_url", uploadedObjectName);

        //通过实例化调用方法传递
        ApiService apiService = new ApiService(this);

        //后台接口
        String endpoint = "user/Order/submit_order_appeal.php";
        // The request is asynchronous. The success toast and finish() run once the server has
        // accepted the appeal (code 200); a refusal shows the server's msg and the screen stays.
        apiService.postRequest(
                endpoint,
                appealParams,
                response -> {
                    Log.d("UpdateStatuss", "Response: " + response);

                    JSONObject jsonResponse = null;
                    try {
                        jsonResponse = new JSONObject(response);
                        if (jsonResponse.getInt("code") == 200) {
                            Toast.makeText(this, R.string.appeal_was_successfully, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(this, jsonResponse.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON, or that lacks an integer code, shows the parse
                        // error toast and the screen stays open.
                        Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    Log.e("UpdateStatus", "Failed to update vehicle status: " + error.toString());
                    // networkResponse is null when no HTTP response arrived at all, e.g. on a
                    // timeout, so the status code is logged only when one exists.
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        Log.e("UpdateStatus", "Status Code: " + statusCode);
                    }
                    Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show();
                }
        );
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like back and closes the screen without submitting.
        onBackPressed();
        return true;
    }
}
