/*
 * Stand-in for the car-control server (a server that commands the cars, DESIGN.md): a plain TCP
 * server on loopback that records every line an app sends it, in order. The backend's global
 * config points the app's SocketClient at it.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ControlServer {
    private static ControlServer running;

    private final ServerSocket server;
    private final List<String> lines = new ArrayList<>();

    private ControlServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread reader = new Thread(() -> read(s), "control-stand-in-reader");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "control-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized ControlServer start() throws IOException {
        if (running == null) {
            running = new ControlServer();
            System.out.println("control stand-in on 127.0.0.1:" + running.port());
        }
        return running;
    }

    public int port() {
        return server.getLocalPort();
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (lines) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // the app closed its connection
        }
    }

    /** Every line received so far. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
