package com.sollenix.qjhulian.ui;

import android.util.Log;

import com.sollenix.qjhulian.ui.service.AppData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One TCP connection to the control server, shared across the process. Socket work runs on the
 * executor, never on the caller's thread.
 */
public class SocketClient {

    private static SocketClient instance;
    private Socket socket;
    private PrintWriter writer;
    private BufferedReader reader;

    private String serverAddress = "control.example"; // 默认服务器地址
    private int serverPort = 6363; // 默认服务器端口号



    private ExecutorService executor;
    private volatile boolean allowReconnect = true; // 控制是否允许重连
    private volatile boolean isConnecting = false; // 是否正在连接中
    private Future<?> connecting; // the latest connect task
    private static final int MAX_ATTEMPTS = 3; // 最大重试次数

    // 连接事件监听器
    public interface ConnectionListener {
        void onConnected();
        void onConnectionFailed(String message);
    }

    private ConnectionListener connectionListener;

    // 私有构造方法，防止外部实例化
    private SocketClient() {
        // Cached pool: tasks may run on separate threads, so send, reconnect and close tasks are
        // not ordered against each other.
        executor = Executors.newCachedThreadPool();  // 使用CachedThreadPool更灵活
        connect();
    }

    // 单例模式获取实例
    public static synchronized SocketClient getInstance() {
        if (instance == null) {
            // The first call starts connecting in the background and returns before the socket
            // exists.
            instance = new SocketClient();
        }
        return instance;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    // 创建新连接
    private synchronized void connect() {
        // isConnecting is set before submitting and cleared in the task's finally, so calls made
        // in between are dropped; synchronized, so two threads cannot both start a task.
        if (isConnecting) {
            // 如果已经在尝试连接，则不重复连接
            return;
        }
        isConnecting = true;

        connecting = executor.submit(() -> {
            try {
                initializeSocket();

                Log.d("SocketClient", "Socket connected");
                // This runs on a pool thread, so UI work in onConnected must post to the main
                // thread.
                if (connectionListener != null) {
                    connectionListener.onConnected();
                }
            } catch (IOException e) {
                handleConnectionFailure(e);
            } finally {
                isConnecting = false;
            }
        });
    }

    private void initializeSocket() throws IOException {
        // A socket that exists and is open is reused. AppData settings, when present, take
        // precedence over the built-in defaults.
        if (socket == null || socket.isClosed()) {
            AppData appdata=AppData.GetAppData();
            if(appdata != null)
            {
                socket = new Socket(appdata.controlDomain, appdata.controlPort);
            }
            else {
                socket = new Socket(serverAddress, serverPort); // 初始化 socket
            }

            // Autoflush is on, so each println in sendMessage is written at once.
            writer = new PrintWriter(socket.getOutputStream(), true); // 初始化 writer
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream())); // 初始化 reader
        }
    }

    private void handleConnectionFailure(IOException e) {
        Log.e("SocketClient", "Connection failed", e);
        if (connectionListener != null) {
            connectionListener.onConnectionFailed("Connection failed: " + e.getMessage());
        }
        // On its own task, so this connect task ends (clearing isConnecting) before the retry.
        executor.submit(this::retryConnection);
    }

    private void retryConnection() {
        // Delays grow by 5000 ms per attempt: 5000, then 10000, then 15000 ms. The interrupt flag
        // is restored, so once interrupted, later sleeps throw at once and the loop ends without
        // calling connect().
        int attempts = 0;
        while (attempts < MAX_ATTEMPTS && allowReconnect) {
            attempts++;
            long delay = (long) attempts * 5000; // 每次重连增加5秒的延迟
            try {
                Thread.sleep(delay); // 延时后尝试重连
                if (allowReconnect) connect();
                return; // 发起重连后停止重试
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // 重新设置中断状态
            }
        }
    }

    // 检查连接状态并在必要时重新连接
    public void ensureConnected() {
        // After closeConnection this does nothing until allowReconnect() is called; a check queued
        // before the close reads the flag again, so it cannot reopen the socket the close shut.
        if (allowReconnect) {
            executor.submit(() -> {
                // isConnected stays true once a socket has connected, even after close, so
                // isClosed is the check that detects a closed socket.
                if (allowReconnect && (socket == null || !socket.isConnected() || socket.isClosed())) {
                    connect();
                }
            });
        }
    }

    // 发送消息的方法
    public void sendMessage(String message) {
        // The reconnect check and the send are separate tasks, so the send task waits for the
        // connect task (starting one if none runs) before it looks at the socket.
        ensureConnected(); // 确保连接是可用的
        executor.submit(() -> {
            try {
                if (allowReconnect && (socket == null || socket.isClosed())) {
                    connect();
                    connecting.get();
                }
                if (socket != null && socket.isConnected() && !socket.isClosed()) {
                    Log.d("SocketClient", "Socket is connected");
                } else {
                    Log.e("SocketClient", "Socket is not connected");
                }

                // Sending needs only a non-null, open socket. PrintWriter does not throw on write
                // errors, so a dropped peer is not reported here.
                if (socket != null && !socket.isClosed()) {
                    writer.println(message);
                    Log.d("SocketClient", "Message sent: " + message);
                } else {
                    Log.e("SocketClient", "Failed to send message. Socket is not connected.");
                }
            } catch (Exception e) {
                Log.e("SocketClient", "Error in sending message", e);
            }
        });
    }

    // 关闭连接的方法
    public void closeConnection() {
        // Set before the close task runs, so ensureConnected stops scheduling reconnects
        // immediately.
        allowReconnect = false; // 阻止重连
        executor.submit(() -> {
            try {
                if (writer != null) writer.close();
                if (reader != null) reader.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e("SocketClient", "Error closing the connection", e);
            } finally {
                // Nulling the fields lets initializeSocket open a fresh socket next time.
                resetResources();
            }
        });
    }

    private void resetResources() {
        socket = null;
        writer = null;
        reader = null;
        Log.d("SocketClient", "All connection resources reset to null");
    }

    // 启用重连
    public void allowReconnect() {
        // This only re-enables reconnects. A later ensureConnected or sendMessage does the
        // connecting.
        allowReconnect = true;
    }
}
