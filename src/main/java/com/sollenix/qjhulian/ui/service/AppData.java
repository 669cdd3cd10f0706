/*
 * Process-wide state for the app, reachable through the static GetAppData once onCreate has run.
 * It holds the login credentials and user info, remote and local device maps, download records and
 * video listeners, most of them guarded by fair ReentrantLocks. loadInitialData fetches the
 * encrypted global config, then fills in the control host and port and the streaming WebSocket
 * URL, and opens the socket. Outgoing socket messages go through wsSend, which queues them while
 * the socket is closed; onOpen flushes that queue. onClose schedules a fresh CreateWebSocket on
 * the shared timer 5 seconds later.
 */
package com.sollenix.qjhulian.ui.service;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.sollenix.qjhulian.ui.ApiService;
import com.sollenix.qjhulian.ui.model.DevInfoModel;
import com.sollenix.qjhulian.ui.wsvideo.AESCipher;
import com.sollenix.qjhulian.ui.wsvideo.JWebSocketClient;
import com.sollenix.qjhulian.ui.wsvideo.WebSocketMsgCallback;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class AppData extends Application{
    //网管IP
    public String controlDomain;
    //网管Port
    public int controlPort;
    //推流服务器
    public String wsurl;
    //房间号
    public String invite_peerid;
    //推流连接web的id
    public  String ownid;

    /**
     * Set to a fixed value in onCreate.
     */
    public String peerid;

    /**
     * Mutable record of one download, looked up by a long id in downInfoMap.
     */
    public class DownFileInfo{
        public long nAclen = 0;
        public String strName;
        public String strDevId;
        public String strFilePath;
        public long nFileSize = 0;
        public int nDownState = 0;
    }

    /**
     * Credentials read by DevHttp when it builds request forms; they stay empty strings until
     * SetAuthInfo is called.
     */
    String mstrAuthId = "";
    String mstrAuthCode = "";
    long mnUserId = 0;
    String StrUserName = "";

    public void SetUserId(long id){
        mnUserId = id;
    }
    public void SetUserName(String name){
        StrUserName = name;
    }
    public String GetUserName(){
       return StrUserName;
    }


    /**
     * Null until onCreate runs, so GetAppData returns null before that.
     */
    static AppData G_appData = null;
    static String  tag = "AppData";
    /**
     * Guards downInfoMap and both device maps.
     */
    Lock objlock_ = new ReentrantLock(true);
    Lock mConnLock_ = new ReentrantLock(true);
    /**
     * Guards mVideoListenerMap.
     */
    Lock mVideoLock_ = new ReentrantLock(true);
    private HashMap<String, IVideoListener> mVideoListenerMap = new HashMap<>();

    /**
     * FIFO queue of tasks. OnHandle drains it completely, calling each task once with the given
     * state and a null argument, so a task added later waits for the next OnHandle.
     */
    class ConnTaskInfo
    {
        Queue<IUITask> queue = new LinkedList<>();
        public ConnTaskInfo(){
        }
        public void AddTask(IUITask task){
            queue.offer(task);
        }
        public void OnHandle(int state){
            while(queue.size() > 0){
                IUITask task = queue.poll();
                task.OnTask(state,null);
            }
        }
    }
    private HashMap<String,ConnTaskInfo> mConnInfoTaskMap_ = new HashMap<>();
    private Map<Long, DownFileInfo> downInfoMap = new HashMap<>();
    private HashSet<String> mDevCtlSerSet = new HashSet<>();
    /**
     * Plain ArrayList with no lock; it is only read and changed by AddIUiMessLis and
     * DelIUiMessLis.
     */
    private List<IUIMessage> m_IUIMessageList = new ArrayList<>();
    /**
     * Keyed by DevInfoModel.GetDevId(), so two models with the same id keep only the one inserted
     * last.
     */
    private Map<String, DevInfoModel> remoteDevMaps_ = new HashMap<>();
    private Map<String, DevInfoModel> localDevMaps_ = new HashMap<>();
    public static AppData GetAppData(){
        return G_appData;
    }
    public void SetAuthInfo(String authId, String code){
        mstrAuthId = authId;
        mstrAuthCode = code;
    }

    public String GetAuthId(){
        return mstrAuthId;
    }
    public String GetAuthCode(){
        return mstrAuthCode;
    }
    /**
     * Returns the stored object itself, not a copy, or null when the id is absent.
     */
    public DownFileInfo GetFileDownInfo(long id){
        objlock_.lock();
        DownFileInfo info= null;
        if(downInfoMap.containsKey(id)){
            info = downInfoMap.get(id);
        }
        objlock_.unlock();
        return info;
    }
    /**
     * Returns 1 if an entry was removed, otherwise 0.
     */
    public int OnRemoveDownInfo(long id){
        int nRet = 0;
        objlock_.lock();
        if(downInfoMap.containsKey(id)){
            downInfoMap.remove(id);
            nRet = 1;
        }
        objlock_.unlock();
        return nRet;
    }
    /**
     * Removes whatever listener is registered under devId; the lis argument is never compared.
     * Returns 1 if an entry existed, otherwise 0.
     */
    public int RemoveVideoLis(String devId,IVideoListener lis){
        int nRet = 0;
        mVideoLock_.lock();
        if(mVideoListenerMap.containsKey(devId)){
            mVideoListenerMap.remove(devId);
            nRet = 1;
        }
        mVideoLock_.unlock();
        return nRet;
    }
    /**
     * Asynchronous: the reply later replaces the remote map through DevHttp.OnHandleUserDevList
     * and SetRemoteDevMaps_.
     */
    public void ReqUserDevList(){
        DevHttp http = new DevHttp();
        http.ReqUserDevList();
    }
    /**
     * Replaces the whole map under the lock, storing the given objects directly. An empty list
     * leaves the map empty.
     */
    public void SetRemoteDevMaps_(List<DevInfoModel> devList){
        objlock_.lock();
        remoteDevMaps_.clear();
        for (DevInfoModel info : devList) {
            remoteDevMaps_.put(info.GetDevId(), info);
        }
        objlock_.unlock();
    }
    /**
     * Fills the caller's list with clones, so the caller can edit them without touching the shared
     * map. Order follows HashMap iteration, not insertion order. Null clones are skipped.
     */
    public  void GetRemoteDevMaps_(List<DevInfoModel> devList){
        devList.clear();
        objlock_.lock();
        Set<String> keys = remoteDevMaps_.keySet();
        for (String key : keys) {
            DevInfoModel devInfoModel = remoteDevMaps_.get(key);
            // The cast relies on DevInfoModel.clone returning a DevInfoModel.
            DevInfoModel info = (DevInfoModel) devInfoModel.clone();
            if (info != null){
                devList.add(info);
            }
        }
        Log.i("wlb","devList.size() ---> "+devList.size());
        objlock_.unlock();
    }

    public void GetLocalDevMaps_(List<DevInfoModel> devList){
        devList.clear();
        objlock_.lock();
        Set<String> keys = localDevMaps_.keySet();
        for (String key : keys) {
            DevInfoModel devInfoModel = localDevMaps_.get(key);
            DevInfoModel info = (DevInfoModel) devInfoModel.clone();
            if (info != null){
                devList.add(info);
            }
        }
        objlock_.unlock();
    }

    /**
     * Any nRemote above 0 selects the remote map; 0 or a negative value selects the local map. For
     * example, GetDevInfo("A", 1) never looks at localDevMaps_. The live object is returned, not a
     * clone.
     */
    public DevInfoModel GetDevInfo(String uid,int nRemote){
        DevInfoModel model = null;
        Log.i("devId","devId:"+uid+" isRemoate:"+nRemote);
        objlock_.lock();
        if(nRemote > 0 ) {
            if(remoteDevMaps_.containsKey(uid)){
                 model =   remoteDevMaps_.get(uid);
            }
        }else{
            if(localDevMaps_.containsKey(uid)){
                model =   localDevMaps_.get(uid);
            }
        }
        objlock_.unlock();
        return model;
    }
    /**
     * Updates the stored model in place while holding the lock. It returns 0 whether or not the
     * device was found; a miss is only logged.
     */
    public int SetDevAVStatus(String deviceId,int nRemote,int status,int p2p){
        objlock_.lock();
        DevInfoModel model = null;
        if(nRemote > 0 ) {
            if(remoteDevMaps_.containsKey(deviceId)){
                model =   remoteDevMaps_.get(deviceId);
            }
        }else{
            if(localDevMaps_.containsKey(deviceId)){
                model =   localDevMaps_.get(deviceId);
            }
        }
        if(model != null){
            model.SetP2p(p2p);
            model.SetAVStatus(status);
        }else{
            Log.i("devmodel","devmodel******No*********");
        }

        objlock_.unlock();
        return 0;
    }
    /**
     * G_appData is set first so code run later can reach it. ownid is a new random UUID on each
     * process start, and loadInitialData needs it to build wsurl.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        G_appData = this;
        //p2p连接id
        ownid = UUID.randomUUID().toString();
        //房间号
        invite_peerid = "RHZL-00-D8DO-894A-00000607";
        peerid = "RHZL-00-KZ8P-5F4F-00002640";
    }

    /**
     * Success path: on JSON code 200, the "data" field is decrypted and parsed for the control
     * port, the control domain and the video domain. Any exception is logged, and fields assigned
     * before the failure keep their new values. Only the error callback retries, by calling this
     * method again 5000 ms later on the shared timer, with no limit on the number of attempts.
     */
    public void loadInitialData() {
        ApiService apiService = new ApiService(this);
        apiService.getRequest("index/getGlobalConfig.php", response -> {
            // ...解析并设置配置...
            JSONObject json = null;
            try {
                json = new JSONObject(response);
                if (json.getInt("code") == 200) {
                    String strData = json.getString("data");
                    strData = AESCipher.decrypt(strData, "YOUR_AES_KEY_HERE");
                    JSONObject js = new JSONObject(strData);
                    controlPort = js.getInt("control_port");
                    controlDomain = js.getString("control_domain");

                    String video_domain = js.getString("video_stream_domain");
                    // An empty video domain leaves wsurl as it was and opens no socket.
                    if (!video_domain.isEmpty()){
                        wsurl = "ws://"+video_domain+"/wswebclient/"+ownid;
                        // Creates the socket only when none exists, so repeating this call does
                        // not open a second connection.
                        if (client_ == null){
                            CreateWebSocket();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(tag, "global config not read", e);
            }
        }, error -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadInitialData();
            }
        }, 5000));
    }




    /**
     * Matches by reference. Returns 0 if lis is already registered, or 1 after adding it.
     */
    public int AddIUiMessLis(IUIMessage lis){
        for(int i = 0; i < m_IUIMessageList.size();i++){
            if(m_IUIMessageList.get(i) == lis){
                return 0;
            }
        }
        m_IUIMessageList.add(lis);
        Log.i("wlb","m_IUIMessageList.size() ---> "+m_IUIMessageList.size());
        return 1;
    }
    /**
     * Matches by reference and removes the first match. Returns 1 whether or not lis was found.
     */
    public int DelIUiMessLis(IUIMessage lis){
        for(int i = 0; i < m_IUIMessageList.size();i++){
            if(m_IUIMessageList.get(i) == lis){
                m_IUIMessageList.remove(lis);
                return 1;
            }
        }
        return 1;
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (client_ !=null){
            client_.close();
            client_ = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


            //websocket
    private final List<WebSocketMsgCallback> ListCallBack = new CopyOnWriteArrayList<>();
    /**
     * Null whenever no connection object exists; onClose, onError and onTerminate all reset it.
     */
    private JWebSocketClient client_ = null;
    //websocket发送队列
    private final List<String> wsSendQueue = new ArrayList<>();
    /**
     * Builds a client whose callbacks feed ListCallBack, then blocks the calling thread until the
     * handshake completes or fails. On reconnect this runs on the timer thread. URI.create throws
     * if wsurl is null or malformed.
     */
    private void CreateWebSocket() {
        Log.d("APPAplication", "CreateWebSocket url = " + wsurl);
        URI uri = URI.create(wsurl);
        client_ = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                try {
                    JSONObject json = new JSONObject(message);
                    String name = json.getString("eventName");
                    JSONObject j_data = json.getJSONObject("data");
                    String tostr = j_data.getString("to");
                    if (tostr.equals(ownid)) {
                        // ListCallBack is a CopyOnWriteArrayList, so listeners can be added or
                        // removed while this loop runs.
                        for (WebSocketMsgCallback c : ListCallBack) {
                            if (c != null){
                                c.OnWebSocketMessage(message);
                            }
                        }
                    } else {
                        Log.e("JWebSClientService", tostr + " !=" + ownid);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.d("JWebSocketClient", "onOpen()");
                websocket_opened = true;
                synchronized (AppData.this) { // with wsSend: the messages queued until now go out first
                    for (String msg : wsSendQueue) {
                        send(msg);
                    }
                    wsSendQueue.clear();
                }
                // Listeners get state 1 only after the backlog has been sent.
                for (WebSocketMsgCallback c : ListCallBack) {
                    if (c!= null){
                        c.OnWebSocketState(1);
                    }
                }
            }
            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.e("JWebSocketClient", "onClose()   " + reason);
                websocket_opened = false;
                for (WebSocketMsgCallback c : ListCallBack) {
                    if (c!= null){
                        c.OnWebSocketState(0);
                    }
                }
                if (client_!=null){
                    client_.close();
                    client_ = null;
                }
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        CreateWebSocket();
                    }
                };
                timer.schedule(timerTask, 5000);
            }
            @Override
            public void onError(Exception ex) {
                websocket_opened = false;
                for (WebSocketMsgCallback c : ListCallBack) {
                    if (c!= null){
                        c.OnWebSocketState(0);
                    }
                }
                if (client_!=null){
                    client_.close();
                    client_ = null;
                }
                Log.e("JWebSocketClient", "onError()" + ex.getMessage());
            }
        };

        try {
            // The boolean result of connectBlocking is ignored; the outcome reaches listeners
            // through onOpen, onClose or onError.
            client_.connectBlocking();

        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("JWebSocketClient", "connect error =" + e.getMessage());
        }
    }
    private boolean websocket_opened = false;
    public boolean WebSocketIsOpen(){
        return websocket_opened;
    }
    /**
     * No duplicate check: a callback added twice receives each event twice.
     */
    public void AddWebSocketListener(WebSocketMsgCallback call){
        ListCallBack.add(call);
    }
    public void RemoveWebSocketListener(WebSocketMsgCallback cal){
        for( int i = 0; i < ListCallBack.size();i++){
            if(ListCallBack.get(i) == cal){
                ListCallBack.remove(i);
            }
        }
    }
    //重连延迟5s
    Timer timer = new Timer();
    /**
     * Sends right away when the socket is open; otherwise it appends to an unbounded queue. This
     * method and the flush in onOpen share the AppData.this monitor, so order is kept. For
     * example, sending A and then B while the socket is closed sends A and then B on open.
     */
    public synchronized void wsSend(String msg){
        if (client_!=null&&client_.isOpen()){
            client_.send(msg);
        }else{
            wsSendQueue.add(msg);
        }
    }

}
