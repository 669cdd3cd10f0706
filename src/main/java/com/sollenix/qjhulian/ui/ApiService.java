/*
 * Sends Volley requests to one base URL, attaching a bearer token and a language header. Each
 * instance owns its own request queue and reads the language from AppSettings once, at
 * construction. The token is read from AppPrefs every time headers are built, so a token stored
 * after construction is still sent. GET, form POST and JSON POST differ only in how the body is
 * supplied.
 */
package com.sollenix.qjhulian.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.sollenix.qjhulian.util.Utf8StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiService {
    private RequestQueue requestQueue;
    private Context context;

    /**
     * Taken from the qjhulian.api.base system property, with a fixed fallback. Paths are appended
     * as is, so callers pass relative paths such as user/login/verifyToken.php with no leading
     * slash.
     */
    private final static String BASE_URL = System.getProperty("qjhulian.api.base", "https://app-server.example/app/"); // 根 URL
    private String savedLang;

    public ApiService(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        // 从 SharedPreferences 中读取语言标识
        SharedPreferences settings = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        this.savedLang = settings.getString("Language", "zh"); // 默认是简体中文
    }

    // 将请求头打包成 Map
    private Map<String, String> getHeaders() throws AuthFailureError {
        // Built fresh for each request, so each request carries the token that is saved at the
        // moment it is sent.
        Map<String, String> headers = new HashMap<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("Token", "");
        headers.put("Authorization", "Bearer " + token);
        //国际化设定
        if(savedLang.equals("zh-TW"))
        {
            // This assignment rewrites the field, so from the first call on, this instance sends
            // "tc" where the setting was "zh-TW". Any other value is sent unchanged.
            savedLang = "tc";
        }
        headers.put("Accept-Language", savedLang);
        return headers;
    }

    // GET 请求方法，允许指定路径
    public void getRequest(String path, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = BASE_URL + path;
        Utf8StringRequest request = new Utf8StringRequest(Request.Method.GET, url, responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it performs the request, so the token is read at
                // that point, not when getRequest is called.
                return ApiService.this.getHeaders();
            }
        };
        requestQueue.add(request);
    }

    // POST 请求方法，允许指定路径
    public void postRequest(String path, final Map<String, String> params, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = BASE_URL + path;
        Utf8StringRequest request = new Utf8StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these pairs as the POST body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ApiService.this.getHeaders();
            }
        };
        requestQueue.add(request);
    }

    // POST JSON 请求方法，允许指定路径
    public void postJsonRequest(String path, final JSONObject jsonBody, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        String url = BASE_URL + path;
        Utf8StringRequest request = new Utf8StringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Overriding getBody bypasses getParams, so the UTF-8 JSON text is the entire
                // body.
                return jsonBody.toString().getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ApiService.this.getHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        requestQueue.add(request);
    }
}
