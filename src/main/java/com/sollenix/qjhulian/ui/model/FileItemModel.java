/*
 * Represents one entry in a device's file listing. The constructor takes the full path, name and
 * directory flag from a JSON entry under a parent path. Callers then attach the device id, current
 * path, list position, request id and progress state through setters.
 */
package com.sollenix.qjhulian.ui.model;

import com.alibaba.fastjson.JSONObject;

public class FileItemModel
{

    private int info;
    private int progress;
    private boolean showProgress;
    //文件名
    private String strFileName;
    //文件路径
    private String strFilePath;
    //当前路径
    private String strCurpath;
    //是否为目录
    private int nisdir;
    //设备id
    private String strDevId;
    /**
     * Stays 0 until SetReqId is called.
     */
    private long nReqId = 0;
    //item位置
    private int nPosition = 0;
    public FileItemModel(String path,JSONObject obj)
    {
        // Joins with a slash, e.g. parent "/sd" and path "rec" give "/sd/rec"; a missing path
        // appends the text "null".
        this.strFilePath = path+ "/"+obj.getString("path");
        this.strFileName = obj.getString("name");
        // getIntValue yields 0 when isdir is absent.
        this.nisdir = obj.getIntValue("isdir");
    }

    public void SetPos(int pos){
        nPosition = pos;
    }

    public int GetPos(){
        return nPosition;
    }
    public int getInfo() {
        return info;
    }

    public void setInfo(int info) {
        this.info = info;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String GetFileName(){
        return this.strFileName;
    }

    public String GetFilePath(){
        return this.strFilePath;
    }

    public String GetCurPath(){
        return strCurpath;
    }

    public void SetCurPath(String pth) {
        strCurpath = pth;
    }

    public int GetIsDir(){
        return nisdir;
    }

    public void SetDevId(String devid){
        strDevId = devid;
    }

    public String GetDevId(){
        return strDevId;
    }

    public long GetReqId()
    {
        return nReqId;
    }

    public void SetReqId(long reqId)
    {
        nReqId = reqId;
    }
}
