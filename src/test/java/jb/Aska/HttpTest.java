/*
 * Tests the activity's HTTP client against local HttpServer instances. Each server records the
 * method, URI and three headers into seen and the raw body into bodies, then answers by path:
 * /login sets two cookies, /missing gives 404, /slow sends part of a body and blocks on hold,
 * anything else gives 200 "hello". HttpRequest returns the status, 0 for a malformed URL, and the
 * body is read afterwards through ReadHttpResponse until it returns -1. After each test hold is
 * released and every server stopped.
 */
package jb.Aska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.co.prilevia.mistgears.EMActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest extends AppTest {
    /** What the servers saw: one line each, method, URI, then the headers the tests look at. */
    private final List<String> seen = new ArrayList<>();
    /**
     * Request bodies in arrival order, appended together with seen so index n in both lists is the
     * same request.
     */
    private final List<byte[]> bodies = new ArrayList<>();
    /**
     * Count 1: only the /slow handler waits on it, and stop() releases it.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    private final List<HttpServer> servers = new ArrayList<>();
    private EMActivity activity;

    @Before
    public void setUp() {
        activity = start(launchIntent());
    }

    @After
    public void stop() {
        // Released before the servers stop, so a handler blocked in /slow can finish.
        hold.countDown();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A server on this machine that records each request and answers as the path says. */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, which the returned URL carries.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path goes to answer.
        server.createContext("/", this::answer);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Both lists are appended under one lock so their entries stay paired.
        synchronized (seen) {
            // A header that was not sent shows as null in the line, as in cookie=null.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " ua=" + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " type=" + exchange.getRequestHeaders().getFirst("Content-Type") + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
            bodies.add(exchange.getRequestBody().readAllBytes());
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/login")) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "player=p1; Path=/");
        }
        if (path.equals("/missing")) {
            // Length 7 matches the bytes of "no page".
            exchange.sendResponseHeaders(404, 7);
            exchange.getResponseBody().write("no page".getBytes());
            exchange.close();
            return;
        }
        // Added to every answer except 404.
        exchange.getResponseHeaders().add("X-Game", "aska");
        if (path.equals("/slow")) {
            // Length 0 sends no length, so the client cannot see the end of the body until the
            // exchange closes after hold is released.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("first".getBytes());
            exchange.getResponseBody().flush();
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
            return;
        }
        byte[] body = "hello".getBytes();
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A three-byte buffer makes "hello" take several reads, so the reader must carry on across
     * partial reads until -1.
     */
    private String body() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[3];
        for (int n; (n = activity.ReadHttpResponse(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString();
    }

    @Test
    public void getGivesStatusHeadersAndBody() throws IOException {
        String url = serve() + "/news";
        assertEquals(200, activity.HttpRequest(url, 0, null, false));
        assertEquals(200, activity.GetStatusCode());
        // The header comes back named X-game, with a space and CRLF after the value.
        assertTrue(activity.GetHttpHeader().contains("X-game: aska \r\n"));
        assertEquals("hello", body());
        assertTrue(seen.get(0).startsWith("GET /news "));
    }

    @Test
    public void userAgentIsSent() throws IOException {
        assertTrue(activity.SetHttpUserAgent("AskaGame/1.0"));
        activity.HttpRequest(serve() + "/", 0, null, false);
        assertTrue(seen.get(0).contains(" ua=AskaGame/1.0 "));
    }

    @Test
    public void postSendsItsBytesWithItsContentTypeOnce() throws IOException {
        String url = serve() + "/save";
        activity.SetContentType("application/json");
        // The second argument matches the body's byte count, 7 here and 3 below.
        assertEquals(200, activity.HttpRequest(url, 7, "{\"a\":1}".getBytes(), true));
        assertEquals(200, activity.HttpRequest(url, 3, "a=1".getBytes(), true));
        assertTrue(seen.get(0).startsWith("POST /save ") && seen.get(0).contains(" type=application/json "));
        // SetContentType covered only the first request; the second falls back to form encoding
        // with a UTF-8 charset.
        assertTrue(seen.get(1).contains(" type=application/x-www-form-urlencoded; charset=UTF-8 "));
        assertArrayEquals("{\"a\":1}".getBytes(), bodies.get(0));
    }

    @Test
    public void errorStatusGivesItsBodyAndMalformedUrlAnswersZero() throws IOException {
        assertEquals(404, activity.HttpRequest(serve() + "/missing", 0, null, false));
        assertEquals(404, activity.GetStatusCode());
        // The body of an error status can still be read.
        assertEquals("no page", body());
        // A string that is not a URL gives 0 instead of a status.
        assertEquals(0, activity.HttpRequest("not a url", 0, null, false));
    }

    @Test
    public void everyCookieGoesBackWithTheNextRequest() throws IOException {
        // The host's connection adds the store's cookies by itself; this manager stores them but
        // hands the connection none, so the server sees only the Cookie header that the app builds.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL) {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
                return Collections.emptyMap();
            }
        });
        String base = serve();
        activity.HttpRequest(base + "/login", 0, null, false);
        activity.HttpRequest(base + "/home", 0, null, false);
        // Both cookies from /login come back in one header, in either order.
        assertTrue(seen.get(1), seen.get(1).matches(".* cookie=(session=s1; player=p1|player=p1; session=s1)"));
    }

    @Test
    public void proxySeesTheAbsoluteUrl() throws IOException {
        String proxy = serve();
        // The port is parsed after the URL's last colon, so the local server acts as the proxy.
        activity.SetHttpProxy(Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1)), "127.0.0.1");
        assertEquals(200, activity.HttpRequest("http://game.test/news", 0, null, false));
        // Through a proxy the request line carries the absolute URL, not only the path.
        assertTrue(seen.get(0), seen.get(0).startsWith("GET http://game.test/news "));
    }

    @Test
    public void abortEndsTheResponseBeingRead() throws IOException {
        // With nothing in progress there is nothing to abort.
        assertFalse(activity.AbortHttpRequest());
        // The status is returned once headers arrive, while the body is still held open.
        assertEquals(200, activity.HttpRequest(serve() + "/slow", 0, null, false));
        assertTrue(activity.AbortHttpRequest());
        // After the abort the read ends with -1 instead of waiting on the held stream.
        assertEquals(-1, activity.ReadHttpResponse(new byte[16]));
    }
}
