package com.sollenix.qjhulian.ui.wsvideo;

/**
 * 信令 WebSocket 的监听者（由 AppData 分发）。
 */
public interface WebSocketMsgCallback {
    // 收到发给本端(ownid)的信令消息
    void OnWebSocketMessage(String message);

    // 连接状态：1 已打开，0 已关闭或出错
    void OnWebSocketState(int state);
}
