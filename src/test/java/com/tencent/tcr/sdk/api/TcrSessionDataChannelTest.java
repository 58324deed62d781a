/*
 * Robolectric tests for the two app-owned channels of a TcrSession, checked from the cloud side
 * through CloudInstance. The business test configures one biz channel label, sends on it and on an
 * unconfigured label, and reads the cloud's reply as an EVENT_BIZ_DATA_CHANNEL_MSG JSON with label
 * and data. The custom-channel test records the observer's callbacks in ChannelLog, a queue the
 * test polls in order. It follows a port 6000 channel from its udp_trans request through an echo,
 * the size limit and a dropped connection.
 */
package com.tencent.tcr.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.tcr.sdk.CloudSessionRule;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstandin.CloudInstance;

/**
 * The app's own channels to the cloud app: business data channels and custom port channels.
 */
@RunWith(RobolectricTestRunner.class)
public class TcrSessionDataChannelTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    @Test
    public void businessDataGoesBothWays() throws Exception {
        TcrSession session = cloud.connect(TcrSessionConfig.builder()
                .setBizChannels(Collections.singletonList("game")));
        CloudInstance c = cloud.cloud();
        // Only "game" was configured, so the send on "other" must never reach the cloud, which the
        // last assertion checks.
        session.sendBizData("game", "{\"score\":3}");
        session.sendBizData("other", "not sent");
        // The cloud must receive the business data as the same JSON text that was sent.
        CloudInstance.Message m = c.await("game", null, CloudSessionRule.TIMEOUT_MS);
        assertNotNull(m);
        assertEquals("{\"score\":3}", m.text);

        c.sendText("game", "level 2");
        JsonObject event = JsonParser.parseString(
                (String) cloud.awaitEvent(TcrSession.Event.EVENT_BIZ_DATA_CHANNEL_MSG)).getAsJsonObject();
        assertEquals("game", event.get("label").getAsString());
        assertEquals("level 2", event.get("data").getAsString());
        assertTrue(c.messages("other").isEmpty());
    }

    /** Records what a custom channel's observer gets, one line per call. */
    private static final class ChannelLog implements CustomDataChannel.Observer {
        /**
         * A thread-safe unbounded queue, so callbacks from any thread can add while next() takes
         * them in call order.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        @Override
        public void onConnected(int port) {
            calls.add("connected " + port);
        }

        @Override
        public void onError(int port, int code, String msg) {
            calls.add("error " + port + " " + code);
        }

        @Override
        public void onMessage(int port, ByteBuffer data) {
            // Copies only the remaining bytes from the buffer's position and decodes them as
            // UTF-8, so messages compare as strings.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            calls.add("message " + port + " " + new String(bytes, StandardCharsets.UTF_8));
        }

        String next() throws InterruptedException {
            // Returns null after TIMEOUT_MS with no call, so the assertEquals fails instead of
            // blocking.
            return calls.poll(CloudSessionRule.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void customDataChannelConnectsSendsReceivesAndCloses() throws Exception {
        TcrSession session = cloud.connect();
        CloudInstance c = cloud.cloud();
        ChannelLog log = new ChannelLog();
        CustomDataChannel channel = session.createCustomDataChannel(6000, log);
        // The observer must report the connection before the request is checked on the cloud side.
        assertEquals("connected 6000", log.next());
        // The udp_trans ack request carries the port and the label custom_trans_<port>, which the
        // channel's messages then use.
        JsonObject request = c.awaitMessage("ack", "udp_trans", CloudSessionRule.TIMEOUT_MS).getAsJsonObject("data");
        assertEquals(6000, request.get("port").getAsInt());
        assertEquals("custom_trans_6000", request.get("label").getAsString());

        // The cloud app at that port echoes what it gets.
        assertTrue(channel.send(ByteBuffer.wrap("ping".getBytes(StandardCharsets.UTF_8))));
        // The echo comes back as an observer message, and the cloud saw the raw "ping" text on the
        // channel's label.
        assertEquals("message 6000 ping", log.next());
        assertEquals("ping", c.await("custom_trans_6000", null, CloudSessionRule.TIMEOUT_MS).text);
        c.sendBytes("custom_trans_6000", "from cloud".getBytes(StandardCharsets.UTF_8));
        assertEquals("message 6000 from cloud", log.next());

        // Over 1200 bytes is refused; 1200 go out.
        assertFalse(channel.send(ByteBuffer.wrap(new byte[1201])));
        // The 1201-byte send above returned false; these 1200 zero bytes go out and echo back,
        // decoded as 1200 NUL characters.
        assertTrue(channel.send(ByteBuffer.wrap(new byte[1200])));
        assertEquals("message 6000 " + new String(new byte[1200], StandardCharsets.UTF_8), log.next());
        // Two messages on the label, ping and the 1200 bytes, confirm that the 1201-byte send
        // never reached the cloud.
        assertEquals(2, c.messages("custom_trans_6000").size());

        c.dropConnection();
        // Losing the connection reaches the observer as onError with port 6000 and code 102002.
        assertEquals("error 6000 102002", log.next());
    }
}
