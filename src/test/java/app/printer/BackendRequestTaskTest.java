/*
 * Tests BackendRequestTask against a local BackendServer that is started on a free port before
 * each test and stopped after it. The tests cover URL building, following a name-lookup page to
 * the server, the configs reply, the Base64 codec, and the async path where execute hands a result
 * to a callback. setUp resets AppSettings and gives it enterprise 3 and user 7, the same ids op()
 * sends. Synchronous work is called directly through doInBackground and parseResponse, and
 * executed() is used where delivery on the main looper matters.
 */
package app.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 7: reaching the backend (URL forms, name lookup, API key, replies). */
@RunWith(RobolectricTestRunner.class)
public class BackendRequestTaskTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build fresh settings for this test instead of
        // reusing ones another test left, since statics outlive a single test.
        AppSettings.instance = null;
        AppSettings.getInstance(app).enterpriseId = 3;
        AppSettings.getInstance(app).userId = 7;
        // Port 0 lets the OS pick a free port, which the tests read back through server.port and
        // server.baseUrl.
        server = BackendServer.start(0);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /**
     * Every backend call in these tests sends the operation plus ent 3 and usrid 7, matching the
     * ids setUp puts into AppSettings.
     */
    private static RequestParam[] op(String name) {
        return new RequestParam[] {new RequestParam("op", name), new RequestParam("ent", "3"), new RequestParam("usrid", "7")};
    }

    @Test
    public void buildUrlKeepsIpWebUrlAndLooksUpBareNames() {
        // buildUrl is an instance method, so a task with a placeholder URL and no callback serves
        // only as its receiver.
        BackendRequestTask task = new BackendRequestTask(app, "x", null);
        // A bare IPv4 address gets the http scheme and port 82 added.
        assertEquals("http://192.168.0.10:82", task.buildUrl("192.168.0.10"));
        // A value that already has a scheme comes back unchanged, case included.
        assertEquals("HTTPS://Shop.Example.com/API", task.buildUrl("HTTPS://Shop.Example.com/API"));
        // A dotted host without a scheme gets https and keeps its case, while a bare word such as
        // MyShop is lowercased into a path on the lookup service.
        assertEquals("https://Shop.Example.com", task.buildUrl("Shop.Example.com"));
        assertEquals("https://service.example/dns/myshop", task.buildUrl("MyShop"));
    }

    @Test
    public void nameLookupPageLeadsToTheServer() {
        String lookup = "http://service.example:" + server.port + "/dns/demo";
        // extractWebUrl fetches the lookup page and returns the URL it names; an unknown name
        // gives an empty string, not null.
        assertEquals(server.baseUrl, BackendRequestTask.extractWebUrl(lookup));
        assertEquals("", BackendRequestTask.extractWebUrl("http://service.example:" + server.port + "/dns/unknown"));

        BackendRequestTask task = new BackendRequestTask(app, lookup, null);
        // Given a lookup URL, doInBackground resolves it first, so connect answers 1 and
        // resolvedUrl ends up holding the server's base URL.
        assertEquals(1, task.doInBackground(op("connect")));
        assertEquals(server.baseUrl, task.resolvedUrl);
    }

    @Test
    public void apiKeyIsAccepted() {
        BackendRequestTask task = new BackendRequestTask(app, server.baseUrl, null);
        Object configs = task.doInBackground(op("configs"));
        assertNotNull("stand-in refused the key", configs);
        // The configs reply is parsed into ContentValues, and 1001 is the product code in the
        // server's default data.
        assertEquals("1001", ((android.content.ContentValues) configs).getAsString("productCode"));
    }

    @Test
    public void base64RoundTrips() {
        // The bytes cover the sign bit (0xff, 0x80), zero and 0x7f, and lengths 0 to 5 hit each
        // remainder mod 3, so no padding, one '=' and two '=' are all tested.
        byte[] all = {(byte) 0xff, 0, 'A', 0x7f, (byte) 0x80};
        for (int n = 0; n <= all.length; n++) {
            byte[] bytes = java.util.Arrays.copyOf(all, n);
            String text = Base64Codec.encode(bytes);
            // Encoding must match java.util.Base64 exactly, padding included, and decoding must
            // restore the original bytes.
            assertEquals(Base64.getEncoder().encodeToString(bytes), text);
            assertArrayEquals(bytes, Base64Codec.decode(text));
        }
    }

    /** Runs the task as the app does and returns what its callback got. */
    private static Object executed(BackendRequestTask task, Object... params) throws InterruptedException {
        // One-element arrays let the anonymous callback store what it got, because captured locals
        // must be effectively final.
        Object[] got = new Object[1];
        boolean[] called = new boolean[1];
        task.callback = new BackendCallback() {
            @Override public void onResult(Object result) { called[0] = true; got[0] = result; }
            // A cancel fails the test at once, so it cannot pass as a null result.
            @Override public void onCancel() { fail("cancelled"); }
        };
        task.execute(params);
        // Waits at most about 5 seconds (500 rounds of 10 ms), idling the main looper each round
        // so that a result posted there reaches onResult.
        for (int i = 0; i < 500 && !called[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The called flag separates a null result from a callback that never ran.
        assertTrue("no result", called[0]);
        return got[0];
    }

    @Test
    public void paramsPassedOneByOneReachTheServer() throws Exception {
        // OrderFlowTask and MainActivity.connectToServer pass the params as separate arguments
        BackendRequestTask task = new BackendRequestTask(app, server.baseUrl, null);
        // A single RequestParam passed as a separate vararg, not inside an array, must still reach
        // the server, which answers connect with 1.
        assertEquals(1, executed(task, new RequestParam("op", "connect")));
    }

    @Test
    public void aServerThatNeverAnswersGivesNullToCallback() throws Exception {
        // The listening socket never accepts or answers, so the request gets no reply and the task
        // must pass null to the callback instead of hanging; try-with-resources closes the socket.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            BackendRequestTask task = new BackendRequestTask(app, "http://127.0.0.1:" + silent.getLocalPort(), null);
            // The cast spreads op()'s array into the varargs instead of passing it as a single
            // element.
            assertNull(executed(task, (Object[]) op("orders")));
        }
    }

    @Test
    public void malformedReplyGivesNullToCallback() throws Exception {
        // This server answers every path with a 200 HTML body, so the transport succeeds but the
        // body is not a reply parseResponse accepts.
        HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        html.createContext("/", ex -> {
            byte[] body = "<html>busy</html>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        html.start();
        try {
            BackendRequestTask task = new BackendRequestTask(app, "http://127.0.0.1:" + html.getAddress().getPort(), null);
            // parseResponse alone gives null for that body, and the full execute path hands the
            // same null to the callback instead of throwing.
            assertNull(task.parseResponse("orders", "<html>busy</html>"));
            assertNull(executed(task, (Object[]) op("orders")));
        } finally {
            // stop(0) shuts the server down at once, even when an assertion above has failed.
            html.stop(0);
        }
    }
}
