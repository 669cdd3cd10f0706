/*
 * Wraps one HiveMQ MQTT 5 async client. The constructor builds the client with a random UUID
 * identifier, a broker host and port taken from system properties, and automatic reconnect, then
 * at once starts a connect with a username and password that also come from system properties.
 * publish, publishBinary, subscribe and disconnect all act on that single client and report their
 * outcome only by printing. None of them returns the future, so callers cannot wait on completion.
 * Publishes use QoS 0 and subscriptions QoS 1.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.Context;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class MqttHelper {
    private Mqtt5AsyncClient client;
    /**
     * A public topic name for callers; this class itself does not refer to it.
     */
    public static final String GIFT_TOPIC = "gift_notificationsW";

    public MqttHelper(Context context) {
        // Each helper instance connects as a separate client under its own identifier. Reconnect
        // attempts start after 500 ms and back off to at most one minute between tries.
        client = Mqtt5Client.builder()
                .identifier(UUID.randomUUID().toString())
                .serverHost(System.getProperty("qjhulian.mqtt.host", "203.0.113.10"))
                .serverPort(Integer.getInteger("qjhulian.mqtt.port", 1883))
                .automaticReconnect()
                .initialDelay(500, TimeUnit.MILLISECONDS)
                .maxDelay(1, TimeUnit.MINUTES)
                .applyAutomaticReconnect()
                .buildAsync();
        // Construction already starts connecting with credentials. connect() below sends a connect
        // without them.
        client.toAsync()
                .connectWith()
                .simpleAuth()
                .username(System.getProperty("qjhulian.mqtt.username", ""))
                .password(System.getProperty("qjhulian.mqtt.password", "").getBytes(StandardCharsets.UTF_8))
                .applySimpleAuth()
                .send()
                .whenComplete((connAck, throwable) -> {
                    if (throwable != null) {
                        throwable.printStackTrace();
                    } else {
                        System.out.println("Connected to MQTT broker.");
                    }
                });
    }
    /**
     * The bytes are sent unchanged at QoS 0, so a message lost in transit is not resent.
     */
    public void publishBinary(String topic, byte[] message) {
        client.publishWith()
                .topic(topic)
                .payload(message)
                .qos(MqttQos.AT_MOST_ONCE)
                .send()
                .whenComplete((mqtt5PublishResult, throwable) -> {
                    if (throwable != null) {
                        throwable.printStackTrace();
                    } else {
                        System.out.println("Binary message published to topic: " + topic);
                    }
                });
    }

    public void connect() {
        // Uses the plain connect, without the simple-auth credentials that the constructor
        // supplies.
        client.connect().whenComplete((connAck, throwable) -> {
            if (throwable != null) {
                throwable.printStackTrace();
            } else {
                System.out.println("Connected to MQTT broker.");
            }
        });
    }

    public void publish(String topic, String message) {
        // The text is encoded as UTF-8 and then sent the same way as publishBinary.
        client.publishWith()
                .topic(topic)
                .payload(message.getBytes(StandardCharsets.UTF_8))
                .qos(MqttQos.AT_MOST_ONCE)
                .send()
                .whenComplete((mqtt5PublishResult, throwable) -> {
                    if (throwable != null) {
                        throwable.printStackTrace();
                    } else {
                        System.out.println("Message published to topic: " + topic);
                    }
                });
    }

    public void subscribe(String topic, Consumer<Mqtt5Publish> messageCallback) {
        // Each incoming publish on a matching topic goes to messageCallback. Because QoS 1
        // delivers at least once, the callback can receive the same message twice.
        client.subscribeWith().topicFilter(topic).qos(MqttQos.AT_LEAST_ONCE)
                .callback(messageCallback)
                .send()
                .whenComplete((mqtt5SubAck, throwable) -> {
                    if (throwable != null) {
                        throwable.printStackTrace();
                    } else {
                        System.out.println("Subscribed to topic: " + topic);
                    }
                });
    }

    public void disconnect() {
        // The outcome is only printed, so callers get no signal when the disconnect finishes.
        client.disconnect().whenComplete((aVoid, throwable) -> {
            if (throwable != null) {
                throwable.printStackTrace();
            } else {
                System.out.println("Disconnected from MQTT broker.");
            }
        });
    }
}
