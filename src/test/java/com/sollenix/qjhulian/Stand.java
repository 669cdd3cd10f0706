package com.sollenix.qjhulian;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import standin.Backend;
import standin.ControlServer;
import standin.SignalServer;

/** Starts the stand-in servers and the MQTT broker on loopback and points the app's settings at them. */
public final class Stand {
    private Stand() {
    }

    public static synchronized Backend start() {
        try {
            Backend backend = Backend.start();
            backend.controlPort = ControlServer.start().port();
            backend.videoDomain = SignalServer.launch().host();
            point(backend);
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Points the address settings at this backend. Each Robolectric sandbox (a test class with
     * another graphics mode gets its own) runs its own stand-ins, so every test points them again.
     */
    static void point(Backend backend) {
        try {
            String base = backend.base();
            System.setProperty("qjhulian.api.base", base + "app/");
            System.setProperty("qjhulian.web.base", base);
            System.setProperty("qjhulian.venue.host", base.substring(0, base.length() - 1));
            System.setProperty("qjhulian.mediahub.www", base.substring(0, base.length() - 1));
            System.setProperty("qjhulian.mediahub.rtc", base.substring(0, base.length() - 1));
            System.setProperty("qjhulian.app.host", base.substring(0, base.length() - 1));
            System.setProperty("qjhulian.cdn.host", base.substring(0, base.length() - 1));
            System.setProperty("qjhulian.apphost.host", base.substring(0, base.length() - 1));
            System.setProperty("qjhulian.mqtt.host", "127.0.0.1");
            System.setProperty("qjhulian.mqtt.port", String.valueOf(broker()));
            System.setProperty("qjhulian.device.user", "viewer");
            System.setProperty("qjhulian.device.pwd", "viewer-pwd");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Debian's mosquitto on 127.0.0.1:1883: the one already running, else one started here. */
    static int broker() throws IOException {
        int port = 1883;
        if (!listening(port)) {
            Process p = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 50 && !listening(port); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        return port;
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
