/*
 * Adds nothing to the library client beyond the URI constructor; connecting, sending and the
 * callbacks all come from WebSocketClient.
 */
package com.sollenix.qjhulian.ui.wsvideo;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;

/**
 * 信令服务器的 WebSocket 客户端，使用者实现各回调。
 */
public abstract class JWebSocketClient extends WebSocketClient {

    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }
}
