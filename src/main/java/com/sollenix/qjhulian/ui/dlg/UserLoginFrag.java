/*
 * Runs the login screen: it refills saved credentials, sends a hashed login request and handles
 * the reply. A tap on login shows the spinner and rejects an empty name or password. It then posts
 * the name with a nested MD5 digest built from fresh random Realm and Other strings and the
 * password. OnLogin reads the reply: on status 200 it stores the auth ID, auth code and user id in
 * AppData, requests the device list and saves the credentials; on any other reply it clears them.
 * The fragment is a registered AppData UI message listener only while its view exists.
 */
package com.sollenix.qjhulian.ui.dlg;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sollenix.http.FormKeyData;
import com.sollenix.http.HttpCallBack;
import com.sollenix.http.HttpOp;
import com.sollenix.qjhulian.R;
import com.sollenix.qjhulian.ui.service.ApiUrl;
import com.sollenix.qjhulian.ui.service.AppData;
import com.sollenix.qjhulian.ui.service.IUIMessage;
import com.sollenix.qjhulian.util.SpUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class UserLoginFrag extends  Fragment implements IUIMessage {

    UserLoginFrag Owner_;
    View ViewRoot_;
    Button BtnLogin_;


    TextView accountEt;
    TextView pwdEt;
    ProgressBar loading;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Owner_=this;
        ViewRoot_=inflater.inflate(R.layout.frag_user_login, container, false);


        // The listener is registered on every view creation and removed in onDestroyView, so it is
        // held only while this view is alive.
        AppData.GetAppData().AddIUiMessLis(this);
        accountEt=ViewRoot_.findViewById(R.id.accountEt);
        pwdEt=ViewRoot_.findViewById(R.id.pwdEt);
        String sName=SpUtil.getString(getActivity(),"username");
        String sPwd=SpUtil.getString(getActivity(),"password");
        if (!TextUtils.isEmpty(sName)) {
            accountEt.setText(sName);
            if (!TextUtils.isEmpty(sPwd)) {
                pwdEt.setText(sPwd);
            }
        } else {
            //账号为空，则密码设置为空
            SpUtil.putString(getActivity(),"password","");
        }
        BtnLogin_=ViewRoot_.findViewById(R.id.login_submit);
        loading = ViewRoot_.findViewById(R.id.login_loading);

        BtnLogin_.setOnClickListener(new LoinBtnOnClickListener());

        return ViewRoot_;
    }

    /**
     * Called from the HTTP response callback, so each toast is posted through loading to reach the
     * view's thread; returns 1 on a successful login and 0 otherwise.
     */
    int OnLogin(final int code, final String sUrl, final String body, String extra) {
        JSONObject jsonObject= null;
        try {
            jsonObject= JSON.parseObject(body);
        } catch (JSONException e) {
            // not JSON (an error page): handled as a failed login below
        }
        Log.d("IClient","jsonObject received: "+(jsonObject!=null));
        // status is read as an Integer, so a body that did not parse or that lacks status gives
        // null and falls to the failure branch, just like any value other than 200.
        Integer stat=jsonObject!=null ? jsonObject.getInteger("status") : null;
        if (jsonObject!=null&& stat!=null && (200==stat)){
            String  uid= jsonObject.getString("uid");
            Log.i("wlb","uid ---> "+uid);
            //重置AuthCode
            JSONObject data= jsonObject.getJSONObject("AuthInfo");
            // The auth ID and code come from the AuthInfo object and are stored in AppData before
            // the device list is requested.
            String  sID= data.getString("ID");
            String  sAuthCode= data.getString("AuthCode");
            Log.d("IClient AuthCode ","received");
            AppData.GetAppData().SetAuthInfo(sID,sAuthCode);
            //登录完成之后，请求设备列表
            AppData.GetAppData().ReqUserDevList();
            //保存账号和密码
            SpUtil.putString(loading.getContext(),"username",accountEt.getText().toString().trim());
            SpUtil.putString(loading.getContext(),"password",pwdEt.getText().toString().trim());

            // uid must hold a decimal integer, since Integer.parseInt throws on null or
            // non-numeric text; by this point the auth info and credentials are already saved.
            AppData.GetAppData().SetUserId(Integer.parseInt(uid));
            loading.post(new Runnable() {
                @Override
                public void run() {
                    String sTips="登录成功";
                    Toast.makeText(loading.getContext(),sTips,Toast.LENGTH_LONG).show();

                }
            });

        } else {
            Log.d("IClient","OnData-JsonErr: "+body);
            loading.post(new Runnable() {
                @Override
                public void run() {
                    String sTips="用户名或密码错误，登录失败";
                    Toast.makeText(loading.getContext(),sTips,Toast.LENGTH_LONG).show();
                }
            });
            //如果登录失败，则清空数据
            SpUtil.putString(loading.getContext(),"username","");
            SpUtil.putString(loading.getContext(),"password","");
            return 0;
        }


        return 1;
    }

    @Override
    public boolean OnUIMessage(Message msg) {

        return false;
    }

    @Override
    public void onDestroyView() {
        AppData.GetAppData().DelIUiMessLis(this);


        super.onDestroyView();
    }

    /*==========================================//
    ////////////// 事件内部类//////////////////////
    // /////////////////////////////////////////////
    */
    class LoinBtnOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Log.i("wlb","login");

            // The spinner is shown before the input check, which is why the empty-input branch
            // hides it again.
            loading.setVisibility(View.VISIBLE);

            HttpOp httpOp = new HttpOp();

            String user = accountEt.getText().toString().trim();
            String key = pwdEt.getText().toString().trim();

            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(key)) {
                loading.setVisibility(View.GONE);
                String sTips = "用户名和密码不能为空";
                Toast.makeText(getActivity(), sTips, Toast.LENGTH_LONG).show();
                return;
            }

            // Realm and Other are new random strings on each tap, 6 and 32 characters long, so the
            // same password gives a different Result each time.
            String Realm =  HttpOp.getRandomString(6);
            String Other = HttpOp.getRandomString(32);


            String result = "";
            try {
                // Result is the MD5 of three MD5 strings joined by colons. The first hashes
                // "/user/postlogin:" plus Other, the second hashes the name, a colon and Realm,
                // and the third hashes the password alone. For name bob and Realm a1b2c3, the
                // middle part hashes "bob:a1b2c3".
                result = HttpOp.Md5(HttpOp.Md5("/user/postlogin:"+Other)+":"+HttpOp.Md5(user+":"+Realm)+":"+HttpOp.Md5(key));
            } catch (NoSuchAlgorithmException exp) {
                Log.d("LoinBtnOnClickListener","SendPost err:"+exp.getMessage());
                return;
            }

            // Fields go in as Realm, Other, Result and Name; the password itself is never placed
            // in the form.
            List<FormKeyData> fkd = new ArrayList<>();

            FormKeyData form = new FormKeyData();
            form.strKey   = "Realm";
            form.strValue = Realm;
            fkd.add(form);

            form = new FormKeyData();
            form.strKey   = "Other";
            form.strValue = Other;
            fkd.add(form);

            form = new FormKeyData();
            form.strKey   = "Result";
            form.strValue = result;
            fkd.add(form);

            form = new FormKeyData();
            form.strKey   = "Name";
            form.strValue = user;
            fkd.add(form);

            httpOp.SendPostFormData(ApiUrl.strLoginUrl, fkd, new HttpCallBack() {
                @Override
                public void onResponse(String url, int code, String body) {
                    // OnLogin finishes its work, including saving or clearing credentials, before
                    // the spinner hide is posted.
                    OnLogin(code, url, body, "");
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(String url, final IOException exp) {
                    // On a network failure the saved credentials are kept, and the exception
                    // message is shown as the toast.
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);

                            Toast.makeText(loading.getContext(), exp.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });


        }
    }

}
