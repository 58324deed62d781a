/*
 * Runs this package's Volley requests against a local HttpServer. FileRequest must save the
 * response body to a file and deliver that file, and RedirectableRequest must follow a 302 and
 * deliver the body of the page it names. Each test polls a result slot while running the main
 * looper.
 */
package com.tencent.tcr.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private HttpServer server;
    private String base;
    private RequestQueue queue;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, and base is built from it once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            byte[] body = "file body".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/old", exchange -> {
            // The handler reads base when a request arrives, and by then setUp has set it.
            exchange.getResponseHeaders().add("Location", base + "/new");
            // A length of -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/new", exchange -> {
            byte[] body = "moved here".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        queue.stop();
        server.stop(0);
    }

    private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // Up to 200 polls of 20 ms, about 4 s, idling the main looper each time so that Volley's
        // response delivery posted there can run; returns null on timeout.
        for (int i = 0; i < 200 && ref.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ref.get();
    }

    @Test
    public void fileRequestWritesTheBodyToTheFile() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "body.txt");
        AtomicReference<Object> result = new AtomicReference<>();
        // One setter takes both success and error, so an error object fails the assertion below;
        // on success the value delivered is the destination file.
        queue.add(new FileRequest(dest, Request.Method.GET, base + "/file", result::set, result::set));
        assertEquals(dest, await(result));
        assertEquals("file body", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
    }

    @Test
    public void redirectableRequestFollowsA302() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        queue.add(new RedirectableRequest(queue, Request.Method.GET, base + "/old", result::set, result::set));
        assertEquals("moved here", await(result));
    }
}
