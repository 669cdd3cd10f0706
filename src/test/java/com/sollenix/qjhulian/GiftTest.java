/*
 * Buys and receives gifts on the driving screen, checking both what the app publishes on the gift
 * topic of the local MQTT broker and what it shows. Before each test a watcher client subscribes
 * to that topic, and after it the watcher is closed; tests read the watcher's stream, the
 * backend's gift_orders, and the banner, effect and toast views. One test publishes a gift itself,
 * as another app would, with effects turned off; another checks that a wallet below the price
 * leads to no order call and no publish.
 */
package com.sollenix.qjhulian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.sollenix.qjhulian.ui.frag.WsCarVideo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.Backend;

/** Gifts on the driving screen: bought with batteries, announced over MQTT, shown as a banner. */
public class GiftTest extends DriveScreenTest {
    /**
     * The gift topic the app publishes to and listens on.
     */
    static final String TOPIC = "gift_notificationsW";
    private Mqtt5BlockingClient watcher;
    private Mqtt5BlockingClient.Mqtt5Publishes heard;

    /** Another app at the venues, listening on the broker. */
    @Before
    public void listen() {
        watcher = Mqtt5Client.builder().identifier(UUID.randomUUID().toString()).serverHost("127.0.0.1").serverPort(1883).buildBlocking();
        watcher.connect();
        // The publish stream is taken before subscribing, so a message that arrives right after
        // the subscription is kept.
        heard = watcher.publishes(MqttGlobalPublishFilter.ALL);
        watcher.subscribeWith().topicFilter(TOPIC).send();
    }

    @After
    public void stopListening() {
        // The stream is closed before disconnecting, so the watcher holds nothing open between
        // tests.
        heard.close();
        watcher.disconnect();
    }

    static LinearLayout giftList(WsCarVideo a) {
        LinearLayout list = a.findViewById(R.id.gift_items_container);
        // The list is ready only once both gifts are built and the giving button is shown.
        waitFor("the gift list", () -> list.getChildCount() == 2 && a.findViewById(R.id.giving_gift).getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void aGiftBoughtWithBatteriesIsAnnouncedAndComesBackAsABanner() throws Exception {
        WsCarVideo a = open("13800000001", "RC8A1B2C3D4E", "my_car");
        LinearLayout list = giftList(a);
        assertEquals("鲜花", text(list.getChildAt(0), R.id.gift_item_view_name));
        assertEquals("10电池", text(list.getChildAt(1), R.id.gift_item_price_name));
        // The car must have started, as shown by OM#1500, before buying, so the announcement can
        // carry the venue.
        waitSent("TOPIC8A1B2C", "OM#1500"); // the car started: its venue is known
        click(a, R.id.giving_gift);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gift_popup_container).getVisibility());

        // Choosing a gift buys it at once and closes the popup.
        list.getChildAt(0).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.gift_popup_container).getVisibility());
        // A one-element array, because the lambda below can only write into an effectively final
        // holder.
        Mqtt5Publish[] message = new Mqtt5Publish[1];
        waitFor("the gift announced", () -> {
            try {
                // receive waits at most 50 ms on each poll, so waitFor keeps control of the
                // overall timeout.
                message[0] = heard.receive(50, TimeUnit.MILLISECONDS).orElse(null);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return message[0] != null;
        });
        JsonObject gift = JsonParser.parseString(new String(message[0].getPayloadAsBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("车手阿明", gift.get("userName").getAsString());
        assertEquals("鲜花", gift.get("giftName").getAsString());
        assertEquals("城市赛车场", gift.get("venue").getAsString());
        // The announced gId matches the backend's gift id 1, and gifUrl is that gift's gif_url.
        assertEquals(1, gift.get("gId").getAsInt());
        assertEquals(backend.find("gifts", "id", 1).get("gif_url").getAsString(), gift.get("gifUrl").getAsString());
        JsonObject order = backend.list("gift_orders").get(0).getAsJsonObject();
        // The order stores the venue by its id, "1", while the announcement carries its name.
        assertEquals("1", order.get("venue").getAsString());
        assertEquals("鲜花", order.get("giftName").getAsString());

        // The app hears its own announcement on the topic and turns it into the banner.
        waitFor("the banner", () -> text(a, R.id.floating_welcome).equals("车手阿明 在 城市赛车场 送出了鲜花！快去围观吧"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gif_container).getVisibility());
        waitFor("the effect loaded", () -> a.findViewById(R.id.gif_loading).getVisibility() == View.GONE);
        // A loaded effect is an animated GIF drawable, and the container stays visible after
        // loading.
        assertTrue(((ImageView) a.findViewById(R.id.fullscreen_gif)).getDrawable() instanceof GifDrawable);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gif_container).getVisibility());
    }

    @Test
    public void withEffectsOffAGiftShowsOnlyTheBanner() throws Exception {
        WsCarVideo a = open("13800000002", "RC0E1F2A3B4C", "my_car");
        giftList(a);
        // Turning effects off is confirmed by a toast.
        click(a, R.id.close_gift);
        assertEquals("关闭礼物特效", toast());
        // The payload uses the same fields the app itself publishes, with the animation URL on the
        // backend's base.
        watcher.publishWith().topic(TOPIC).payload(Backend.obj("giftId", "g1", "userName", "赛道老李", "giftName", "跑车", "venue", "城市赛车场",
                "gId", 2, "gifUrl", backend.base() + "img/gift2-anim.gif", "timestamp", 1).toString().getBytes(StandardCharsets.UTF_8)).send();
        waitFor("the banner", () -> text(a, R.id.floating_welcome).equals("赛道老李 在 城市赛车场 送出了跑车！快去围观吧"));
        // With effects off the banner still shows, but the GIF container stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.gif_container).getVisibility());
    }

    @Test
    public void withoutEnoughBatteriesNothingIsSent() throws Exception {
        // 0.50 is less than the 10 the first gift costs.
        backend.find("users", "uid", 10001).addProperty("wallet", "0.50");
        WsCarVideo a = open("13800000001", "RC8A1B2C3D4E", "my_car");
        LinearLayout list = giftList(a);
        waitSent("TOPIC8A1B2C", "OM#1500");
        list.getChildAt(0).performClick();
        waitFor("the message", () -> "电池不足，请先充值".equals(toast()));
        assertEquals(0, calls("set_giftInfo.php"));
        // One second of silence on the topic stands for no announcement.
        assertTrue("nothing announced", !heard.receive(1, TimeUnit.SECONDS).isPresent());
    }
}
