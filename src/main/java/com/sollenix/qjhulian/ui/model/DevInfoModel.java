/*
 * Holds one device's identity, connection endpoint, online state and capability flags. One
 * constructor reads them from a JSONObject and the other from a JSON string plus a local flag.
 * Both constructors end by calling OnParseSeries, which decodes hex digits at the end of the
 * series string into the capability fields that the GetSup getters return. Setters for status,
 * ip/port, p2p and AV status let callers update the model after it is built. clone gives a
 * field-by-field copy.
 */
package com.sollenix.qjhulian.ui.model;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class DevInfoModel implements Cloneable {

    static String tag = "DevInfoModel";
    long			m_nTick = 0;
    int				m_nIndex;

    int				m_nParentID = 0;
    int				m_nId = 0;	//组织架构id
    /**
     * This default is overwritten from "Port" by the local-string constructor, and it stays 10032
     * when that read fails.
     */
    int 		    m_nPort= 10032;
    int				m_isLocal = 0;
    int				m_nDevType = 0;
    int				m_nIsConnect = 0;
    int				m_nOnline = 0;
    int				m_nCloudStatus = 0;
    int				m_nHasAudioIn = 0;
    int				m_nHasAudioOut = 0;
    int				m_nHasSd = 0;
    int				m_nWifiType = 0;
    int				m_nHasCellNet = 0;
    int				m_nHasGPS = 0;
    int             m_nHasCloudCtl = 0;
    int             m_nHasRs485 = 0;
    int             m_nExSerialCount = 0;
    int             m_nLightType = 0;
    int             m_nMotionDetect = 0;
    int             m_nHumanoidDetect = 0;
    int             m_nHumanFaceDetect = 0;
    int             m_nAf = 0;
    int             m_nP2pAV = 0;
    int             m_nAVStatus = 0;

    String			m_strDevId;
    String			m_strSeries;
    String			m_strDevName;
    String			m_strSoftName;
    String			m_strSoftVer;
    String			m_strHardName;
    String			m_strHardVer;
    /**
     * The control endpoint comes from "CtlServer" in the JSONObject constructor, or is built as
     * ip|port for local devices.
     */
    String			m_strIpPort;
    String			m_strMediaServer;
    String			m_strIp;
    String			m_strRtsp;
    String          m_BindCode;


    public DevInfoModel() {
    }

    /**
     * Expects numeric strings under Id, devType and CloudStatus. If any of them is missing or not
     * a number, Integer.parseInt throws NumberFormatException out of the constructor, because
     * nothing here catches it.
     */
    public DevInfoModel(JSONObject obj) {
        m_BindCode = "";
        m_strDevId = obj.getString("DevId");
        m_strSeries = obj.getString("series");
        m_nId = Integer.parseInt(obj.getString("Id"));
        m_nDevType = Integer.parseInt(obj.getString("devType"));
        m_strDevName = obj.getString("DevName");
        m_strSoftName = obj.getString("SoftName");
        m_strSoftVer = obj.getString("SoftVer");
        m_strHardName = obj.getString("HardName");
        m_strHardVer = obj.getString("HardVer");
        m_nParentID = 0;
        //最好知道是否非空  不然 每次解析完都会报异常log
        if(obj.getString("GroupId")!=null){
            Integer.parseInt(obj.getString("GroupId"));
        }
        if(obj.getString("BindCode")!=null){
            m_BindCode=obj.getString("BindCode");
        }
        m_strIpPort= obj.getString("CtlServer");
        m_strMediaServer= obj.getString("MediaServer");
        m_nCloudStatus = Integer.parseInt(obj.getString("CloudStatus"));
        // getIntValue gives 0 when status is absent, so such a device reads as status 0.
        m_nOnline=obj.getIntValue("status");
        OnParseSeries();
    }

    public DevInfoModel(String str,int isLocal) {
        m_isLocal = isLocal;
        m_BindCode = "";
        // str must be non-null: toCharArray runs before the try, so a null throws
        // NullPointerException to the caller.
        String strNew = String.copyValueOf(str.toCharArray());
        // Any parse failure is swallowed and keeps the fields read so far. The online flag and the
        // series parsing below still run.
        try	{
            JSONObject obj = JSON.parseObject(strNew);
            m_strDevId = obj.getString("DevId");
            if(obj.containsKey("DevName")){
                m_strDevName = obj.getString("DevName");
            }else{
                m_strDevName = obj.getString("DevId");
            }
            if(obj.getString("BindCode")!=null){
                m_BindCode=obj.getString("BindCode");
            }
            // Only local devices read Series here, so a remote device built by this constructor
            // keeps a null series and all its capability fields stay 0.
            if (m_isLocal == 1) {
                m_strSeries = obj.getString("Series");
                m_strIp = obj.getString("Ip");
                // getInteger returns an Integer. If Port is absent, unboxing throws inside the
                // try, so m_nPort keeps 10032 and the ip/port and Rtsp stay null.
                m_nPort=obj.getInteger("Port");
                // Joins with a bar, e.g. Ip "host" and Port 8554 give "host|8554".
                m_strIpPort = m_strIp+"|"+m_nPort;
                m_strRtsp = obj.getString("Rtsp");
            } else {
                m_strHardName = obj.getString("HardName");
            }
        }
        catch (Exception e)	{
        }
        // Any nonzero isLocal marks the device online, whatever the JSON said.
        if (m_isLocal !=0)
        m_nOnline=1;
        OnParseSeries();
    }

    public void SetStatus(int status){
        m_nOnline = status;
    }

    public int GetStatus(){
        return m_nOnline;
    }
    public String GetIpPort(){
        return m_strIpPort;
    }

    public  void SetIpPort(String ipport) {
        m_strIpPort = ipport;
    }
    public int GetPort(){
        return m_nPort;
    }

    public String GetIp(){
        return m_strIp;
    }

    public  void SetIp(String ip){
        m_strIp=ip;
    }

    public  void SetP2p(int p2p){
        m_nP2pAV=p2p;
    }

    public  int GetP2p(){
        return m_nP2pAV;
    }

    public  void SetAVStatus(int av){
        m_nAVStatus=av;
    }

    public  int GetAVStatus(){
        return m_nAVStatus;
    }


    public String GetBindCode(){
        return m_BindCode;
    }
    //获取设备能力信息
    void OnParseSeries() {
        // The series ends in hex digit pairs that are read from the right. A null series or one
        // under 6 characters leaves every capability field unchanged. Each flag keeps its masked
        // bit value rather than 1: for example, a last pair of "c5" (0xC5) gives AudioIn 1,
        // AudioOut 0, Sd 4, WifiType 0, CellNet 64 and GPS 128.
        if(m_strSeries!=null&&m_strSeries.length()>=6){
            m_strSeries.substring(m_strSeries.length() - 2, m_strSeries.length());
            int lastByte = Integer.parseInt(m_strSeries.substring(m_strSeries.length() - 2, m_strSeries.length()), 16);
            m_nHasAudioIn =	(lastByte & (0x01));
            m_nHasAudioOut = (lastByte & 0x02);
            m_nHasSd		= (lastByte & 0x04);
            m_nWifiType	= (lastByte & 0x38);
            m_nHasCellNet = (lastByte & 0x40);
            m_nHasGPS = (lastByte & 0x80);
            Log.d("",m_strSeries+":"+m_strDevId+":"+m_strSeries.length());


            //云启动电机
            String secondLastByteHex=m_strSeries.substring(m_strSeries.length() - 4, m_strSeries.length()-2);
            Log.d("fixx",secondLastByteHex);
            // The second pair from the right, e.g. "a2" (0xA2), gives CloudCtl 0, ExSerial 2 and
            // LightType 32. A non-hex digit here or above throws NumberFormatException, which
            // neither constructor catches.
            int secondLastByte=Integer.parseInt(secondLastByteHex,16);
            m_nHasCloudCtl=(secondLastByte & 0x01);
            m_nExSerialCount=(secondLastByte & 0x06);
            m_nLightType = (secondLastByte&0x60);


            String strAf = m_strSeries.substring(m_strSeries.length() - 6, m_strSeries.length() - 4);
            // Only the low hex digit of the third pair from the right becomes Af, e.g. "b3" gives
            // 3.
            m_nAf = Integer.parseInt(strAf.substring(strAf.length()-1), 16);
            //移动侦测
            String motion=m_strSeries.substring(m_strSeries.length()-6,m_strSeries.length()-5);
            if("a".equals(motion)){
                m_nMotionDetect = 1;
                m_nHumanoidDetect = 1;
            }else if("b".equals(motion)){
                m_nMotionDetect = 1;
                m_nHumanoidDetect = 1;
            }else if("c".equals(motion)){
                m_nMotionDetect = 1;
                m_nHumanoidDetect = 1;
            }else if("d".equals(motion)){
                m_nMotionDetect = 1;
                m_nHumanoidDetect = 1;
            }else if("e".equals(motion)){
                m_nMotionDetect = 1;
                m_nHumanoidDetect = 1;
            }
            Log.d("",m_strSeries+":"+m_strDevId+":"+m_strSeries.length());

            //232 485
            String rs485Digit=m_strSeries.length() >= 8 ? m_strSeries.substring(m_strSeries.length() - 8, m_strSeries.length()-7) : "0";
            // Reads the eighth character from the end as a hex digit, like the bytes above; a series
            // of 6 or 7 has none and reads "0". An odd digit sets RS-485 to 1.
            int rs485Bits=Integer.parseInt(rs485Digit, 16);
            if((rs485Bits&0x01)==1){
                m_nHasRs485=(rs485Bits&0x01);
            }
        }

    }

    public String GetDevId() {
        return m_strDevId;
    }

    /**
     * Falls back to "IPCAM" when no name was read, e.g. when DevName is present but null, or when
     * the string parse failed early.
     */
    public String GetDevName() {
        if(m_strDevName!=null)
            return m_strDevName;
        else
            return "IPCAM";
    }

    public String GetDevSeries() {
        return m_strSeries;
    }

    public String GetDevIpPort() {
        return m_strIpPort;
    }

    public int IsLocal(){
        return m_isLocal;
    }

    public String GetRtsp(){
        return m_strRtsp;
    }

    public int GetSupAudioIn() {
        return m_nHasAudioIn;
    }

    public int GetSupAudioOut() {
        return m_nHasAudioOut;
    }

    public int GetSupSd() {
        return m_nHasSd;
    }

    public int GetSupWifi() {
        return m_nWifiType;
    }

    public int GetSupCellNet() {
        return m_nHasCellNet;
    }
    public int GetSupGPS() {
        return m_nHasGPS;
    }
    public int GetSupCloudCtl(){return m_nHasCloudCtl;}
    public int GetSupRs485(){return m_nHasRs485;}
    public int GetSupExSerial() {
        return m_nExSerialCount;
    }

    public int GetAf() {
        return m_nAf;
    }
    /**
     * Because the class implements Cloneable, super.clone copies every field, so the returned copy
     * shares its String references with this object.
     */
    public Object clone() {
        DevInfoModel o = null;
        try	{
            o = (DevInfoModel)super.clone();
        } catch(CloneNotSupportedException e) {}
        return o;
    }
}
