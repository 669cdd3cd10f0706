/*
 * Sends HTTP requests through one OkHttp client per instance and returns each result
 * asynchronously. Each Send method builds a request, enqueues it and wraps the caller's
 * HttpCallBack in an OkCall that carries the URL, so the callback knows which request finished.
 * Every Send method returns 0 at once, and the outcome arrives only through the callback. Static
 * helpers produce a lowercase hex MD5 digest and random alphanumeric strings.
 */
package com.sollenix.http;

import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpOp {
    static  String Tag="HttpOp";
    /**
     * All calls from this instance share this client, so they reuse its connection pool and
     * dispatcher.
     */
    private OkHttpClient HttpClient_;

    public HttpOp() {
        HttpClient_ = new OkHttpClient();
    }


    /**
     * Hashes the bytes of input in the platform default charset and returns 32 lowercase hex
     * characters. getInstance throws NoSuchAlgorithmException when MD5 is unavailable.
     */
    public static String Md5(String input) throws NoSuchAlgorithmException
    {
        // 创建 MessageDigest 实例并设置算法为 MD5
        MessageDigest md = MessageDigest.getInstance("MD5");

        // 将输入字符串转换为字节数组
        byte[] inputBytes = input.getBytes();

        // 计算输入字节数组的 MD5 哈希值
        byte[] hashBytes = md.digest(inputBytes);

        // 使用 printHexBinary() 方法，将哈希值字节数组转化成十六进制字符串并返回
        return printHexBinary(hashBytes);
    }


    // 定义 HexBinary 的 printHexBinary 方法
    private static final char[] hexCode = "0123456789abcdef".toCharArray();

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so the result is twice b.length
     * long. The masks remove Java's sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xF
     * is 10, giving 'a'. Then -85 & 0xF is 11, giving 'b'.
     */
    public static String printHexBinary( byte[] b)
    {
        StringBuilder r = new StringBuilder(b.length * 2);
        for (byte byt : b) {
            r.append(hexCode[(byt >> 4) & 0xF]);
            r.append(hexCode[(byt & 0xF)]);
        }
        return r.toString();
    }

    /**
     * Draws length characters from the 62-character alphabet below, each index uniform in 0..61
     * from nextInt(62). A length of zero or less gives an empty string.
     */
    public static String getRandomString(int length)
    {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random=new Random();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++)
        {
            int number=random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Posts formData as a URL-encoded form body, and a null list sends an empty form. Each key and
     * value is logged before sending.
     */
    public int SendPostFormData(String Url, List<FormKeyData> formData, HttpCallBack Call)
    {
        FormBody.Builder builder = new FormBody.Builder();
        //Add Form Data
        if(formData!=null) {
            for (FormKeyData form : formData) {
                builder.add(form.strKey, form.strValue);
                Log.d("requestFrom--->",form.strKey+"---"+form.strValue);
            }
        }
        Log.d("requestFromUrl--->",Url);

        RequestBody formBody = builder.build();


        Log.d(Tag, "sss:"+(formData!=null ? formData.size() : 0));
        Request request = new Request.Builder()
                .post(formBody)
                .url(Url)
                .build();
        Call call = HttpClient_.newCall(request);
        OkCall okCall = new OkCall(Url,Call);
        call.enqueue(okCall);
        return 0;
    }


    /**
     * Posts strJson unchanged as the body, typed as UTF-8 JSON.
     */
    public int SendPost(String Url,String strJson, HttpCallBack Call)
    {
        FormBody.Builder builder = new FormBody.Builder();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody formBody = RequestBody.create(JSON, strJson);

        Request request = new Request.Builder()
                .post(formBody)
                .url(Url)
                .build();
        Call call = HttpClient_.newCall(request);
        OkCall okCall = new OkCall(Url,Call);
        call.enqueue(okCall);
        return 0;
    }

    public int SendGetData(String Url, List<FormKeyData> formData, HttpCallBack Call)
    {
        if(formData!=null) {
            for (FormKeyData form : formData) {
            }
        }
        // Requests Url with GET and no body, then enqueues it the same way as the POST methods.
        Request request = new Request.Builder().url(Url).build();
        Call call = HttpClient_.newCall(request);
        OkCall okCall = new OkCall(Url,Call);
        call.enqueue(okCall);
        return 0;
    }

    /**
     * Bridges OkHttp's Callback to HttpCallBack. Both methods run on an OkHttp worker thread, not
     * the Android main thread, so UI work in the callback has to be posted back to the main
     * thread.
     */
    public class OkCall implements Callback {
        public String SUrl_;
        HttpCallBack httpCall;
        public OkCall(String Url,HttpCallBack Call) {
            SUrl_=Url;
            httpCall = Call;
        }

        //请求失败时执行该方法
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("ok 3","onFailure: ");
            if (httpCall!=null) {
                httpCall.onFailure(SUrl_, e);
            }
        }
        //请求成功的时候执行的方法
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            //连接成功
            String  str = response.body().string();
            Log.d("ok 3",SUrl_+"onResponse: "+str);
            // OkHttp calls onResponse for any HTTP status, including 4xx and 5xx, so the code
            // passed on is what tells success from error. string() has already read the whole body
            // into str and closed it.
            if (httpCall!=null)
                httpCall.onResponse(SUrl_, response.code(),str);
        }

    }

}
