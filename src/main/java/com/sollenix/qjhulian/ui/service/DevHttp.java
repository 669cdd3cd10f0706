/*
 * Requests the user's device list from the server and loads the result into AppData's remote
 * device map. The constructor resolves the endpoint from a system property base plus a fixed path.
 * ReqUserDevList posts a form with a page field and the stored AuthId and AuthCode.
 * OnHandleUserDevList turns each element of the reply's "list" into a DevInfoModel and replaces
 * the map.
 */
package com.sollenix.qjhulian.ui.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sollenix.http.FormKeyData;
import com.sollenix.http.HttpCallBack;
import com.sollenix.http.HttpOp;
import com.sollenix.qjhulian.ui.model.DevInfoModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DevHttp {
    String mGetUserDevListUrl;
    /**
     * Reads the property on every call, so a change affects DevHttp objects created after it. For
     * example, "/Iot/Dev/GetUserDevs" is appended to the resolved base.
     */
    static String  GetHttpUrl(String httpcom){
        return System.getProperty("qjhulian.mediahub.rtc", "https://rtc.mediahub.example")+httpcom;
    }
    public DevHttp(){
        mGetUserDevListUrl = GetHttpUrl("/Iot/Dev/GetUserDevs");
    }
    public void ReqUserDevList(){
        String url = mGetUserDevListUrl;
        HttpOp http = new HttpOp();
        // AppData must have run onCreate; otherwise GetAppData returns null and the auth calls
        // below throw.
        AppData appData = AppData.GetAppData();
        List<FormKeyData> formKeys = new ArrayList<>();
        FormKeyData pageKey = new FormKeyData();
        pageKey.strKey = "page";
        pageKey.strValue = "-1";
        formKeys.add(pageKey);
        FormKeyData authIdKey = new FormKeyData();
        authIdKey.strKey = "AuthId";
        authIdKey.strValue = appData.GetAuthId();
        formKeys.add(authIdKey);
        FormKeyData authCodeKey = new FormKeyData();
        authCodeKey.strKey = "AuthCode";
        authCodeKey.strValue = appData.GetAuthCode();
        formKeys.add(authCodeKey);
        http.SendPostFormData(url,formKeys,new HttpCallBack(){
            @Override
            public void onFailure(String url, IOException e){

            }
            @Override
            public void onResponse(String url,int code, String body){
                OnHandleUserDevList(body);
            }
        });
    }
    /**
     * Any JSON "code" other than 200 leaves the map untouched. A 200 reply with an empty list
     * clears it, because SetRemoteDevMaps_ clears before inserting.
     */
    void OnHandleUserDevList(String body){
        JSONObject json = JSON.parseObject(body);
        int code = json.getIntValue("code");
        if(code != 200){
            return ;
        }
        JSONArray list = json.getJSONArray("list");
        List<DevInfoModel> devList = new ArrayList<DevInfoModel>();
        for(int i = 0;i < list.size();i++){
            JSONObject obj = list.getJSONObject(i);
            DevInfoModel model = new DevInfoModel(obj);
            devList.add(model);
        }
        AppData.GetAppData().SetRemoteDevMaps_(devList);
    }
}
