/*
 * Tests BypassPlugin end to end by calling its methods through AppHost, as the app's Dart code
 * would, with the app's native helpers taken from stubs/helpers. Each test method gets its own
 * AppHost, attached before the test and detached after it. One local HTTP server acts as the
 * tunnel's far end and is shared by the whole class. Checks cover each reply's code, message and
 * value, the states the plugin pushes, files it writes into the app's files dir, and the
 * diagnostic log. A test must wait with awaitState or settle after a call before it reads the
 * pushed states, because those arrive on the main looper.
 */
package app.bypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BypassPluginTest {
    /**
     * An Xray config with exactly one SOCKS inbound, the only shape the config checks accept; the
     * written file gains the port 18180.
     */
    private static final String XRAY = "{\"inbounds\": [{\"protocol\": \"socks\"}]}";
    /**
     * BS6 needs both keys: configChecksRejectUnusableConfigs shows that a bucket alone is
     * rejected.
     */
    private static final String BS6 = "{\"bucket\": \"b\", \"accessKey\": \"k\"}";
    private static final String YANDEX = "bridge: b\nauthToken: tok-123\naddress: \"127.0.0.1:1080\"\n";
    /**
     * Started once before all tests and stopped after them, so every test sees the same far end.
     */
    private static HttpServer exit;
    /**
     * JUnit builds a fresh instance per test method, so each test gets a new host and a new
     * plugin.
     */
    private final AppHost host = new AppHost();

    /** The tunnel's far end, on surefire's BYPASS_EXIT port: /sub answers, anything else is 404. */
    @BeforeClass
    public static void serveFarEnd() throws Exception {
        exit = HttpServer.create(new InetSocketAddress("127.0.0.1", 18900), 0);
        exit.createContext("/sub", exchange -> {
            byte[] body = "vless://far-end".getBytes(StandardCharsets.UTF_8);
            // The body length is sent first, so the response is fixed-length and close() ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        exit.start();
    }

    @AfterClass
    public static void stopFarEnd() {
        exit.stop(0);
    }

    @Before
    public void attach() {
        // Sets nativeLibraryDir to stubs/helpers; a test that needs another dir overrides it after
        // this and before its first call.
        host.attach();
    }

    @After
    public void detach() {
        // Runs after failing tests too, so a helper started by a test is stopped, as
        // detachStopsTheHelperAndUnregisters checks.
        host.detach();
    }

    /**
     * Pairs alternate key and value, e.g. args("a", 1, "b", 2) gives {a=1, b=2}; an odd count
     * throws on pairs[i + 1]. Nested calls build the hosts map.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Reads a file the plugin wrote into the app's files dir; a missing file fails the test with
     * an exception.
     */
    private String file(String name) throws Exception {
        return Files.readString(new File(host.app.getFilesDir(), name).toPath());
    }

    private Object diagnostic() {
        return host.call("diagnostic", null).value();
    }

    /**
     * A non-null code means the start was refused, so the test fails before it waits for ready.
     */
    private void startXray() {
        assertNull(host.call("startXray", args("config", XRAY)).code());
        host.awaitState("ready");
    }

    private void startRelay(String roomId) {
        assertNull(host.call("start", args("roomId", roomId, "hosts", args("signaling.bypass.invalid", "127.0.0.1"))).code());
        host.awaitState("ready");
    }

    @Test
    public void detachStopsTheHelperAndUnregisters() {
        startXray();
        // Taken before detaching, so the assertion checks the process that was running.
        Process helper = host.plugin.process;
        host.detach();
        assertFalse(helper.isAlive());
        assertNull(host.handler);
    }

    @Test
    public void startJoinsTheRoomAndAnswersResolveFromHosts() {
        Map<String, Object> hosts = args("signaling.bypass.invalid", "127.0.0.1");
        assertNull(host.call("start", args("roomId", "r1", "tunnelMode", "video", "hosts", hosts)).code());
        host.awaitState("ready");
        host.settle();
        assertEquals("the relay's later lines keep it ready", "ready", host.last().get("state"));
        String log = (String) diagnostic();
        assertTrue(log, log.contains("RESOLVE-MAP:signaling.bypass.invalid=127.0.0.1"));
        assertTrue(log, log.contains("signaling signaling.bypass.invalid at 127.0.0.1"));
    }

    @Test
    public void startBs6WritesItsConfigAndRunsTheHelper() throws Exception {
        assertNull(host.call("startBs6", args("config", BS6, "dial", "127.0.0.1:443")).code());
        host.awaitState("ready");
        JSONObject written = new JSONObject(file("enduro-bs6-helper.json"));
        assertEquals("127.0.0.1:18180", written.getString("listen"));
        assertEquals("127.0.0.1", written.getString("endpointIP"));
    }

    @Test
    public void startXrayRunsTheHelperOnTheSocksPort() throws Exception {
        startXray();
        JSONObject written = new JSONObject(file("enduro-xray.json"));
        assertEquals(18180, written.getJSONArray("inbounds").getJSONObject(0).getInt("port"));
    }

    @Test
    public void startYandexRewritesTheAddressLine() throws Exception {
        assertNull(host.call("startYandex", args("config", YANDEX)).code());
        host.awaitState("ready");
        assertTrue(file("enduro-yandex-helper.yaml").contains("address: \"127.0.0.1:18180\"\n"));
    }

    @Test
    public void startYandexWithHttpTunnelUrlRunsTheHttpTunnel() {
        String config = "httpTunnelUrl: https://tunnel.example/t\n";
        assertNull(host.call("startYandex", args("config", config, "subscriptionId", "s1")).code());
        host.awaitState("ready");
        assertTrue(((String) diagnostic()).contains("[INFO] tunnel https://tunnel.example/t for s1"));
    }

    @Test
    public void startWgObfForwardsDatagrams() throws Exception {
        try (DatagramSocket far = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
             DatagramSocket app = new DatagramSocket()) {
            far.setSoTimeout(5000);
            // The reply itself already carries the ready status, so this test needs no awaitState.
            AppHost.Reply reply = host.call("startWgObf", args("host", "127.0.0.1", "port", far.getLocalPort(), "key", "a2V5"));
            Map<?, ?> status = (Map<?, ?>) reply.value();
            assertEquals("ready", status.get("state"));
            byte[] ping = "ping".getBytes(StandardCharsets.UTF_8);
            // The status's socksPort is where the app sends datagrams; the test expects each one
            // to reach the far socket.
            app.send(new DatagramPacket(ping, ping.length, new InetSocketAddress("127.0.0.1", (Integer) status.get("socksPort"))));
            DatagramPacket received = new DatagramPacket(new byte[16], 16);
            far.receive(received);
            assertEquals("ping", new String(received.getData(), 0, received.getLength(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void fetchSubscriptionFetchesThroughTheProxy() {
        startXray();
        // The URL names no port, yet the expected body is the one the far end's /sub serves.
        assertEquals("vless://far-end", host.call("fetchSubscription", args("url", "http://127.0.0.1/sub")).value());
    }

    @Test
    public void subscriptionAnswered404Fails() {
        startXray();
        AppHost.Reply reply = host.call("fetchSubscription", args("url", "http://127.0.0.1/missing"));
        assertEquals("subscription_failed", reply.code());
        assertEquals("Подписка ответила 404", reply.message());
    }

    @Test
    public void probePassesThroughTheProxy() {
        startXray();
        // A success with no value equals an all-null Reply, by record equality.
        assertEquals(new AppHost.Reply(null, null, null), host.call("probe", null));
    }

    @Test
    public void probeFailureCarriesTheLogTail() {
        AppHost.Reply reply = host.call("probe", null);
        assertEquals("relay_probe_failed", reply.code());
        assertTrue(reply.message(), reply.message().startsWith("Проверка трафика не прошла (ConnectException"));
        assertTrue(reply.message(), reply.message().contains("PROBE-FAIL:попытка 1 ConnectException"));
    }

    @Test
    public void stopStopsTheHelperAndRepliesIdle() {
        startXray();
        Process helper = host.plugin.process;
        assertEquals("idle", ((Map<?, ?>) host.call("stop", null).value()).get("state"));
        assertFalse(helper.isAlive());
    }

    @Test
    public void statusRepliesTheState() {
        // Map equality ignores the map's class; before any start, the state is idle with an empty
        // detail.
        Map<String, Object> expected = Map.of("state", "idle", "socksHost", "127.0.0.1", "socksPort", 18180, "detail", "");
        assertEquals(expected, host.call("status", null).value());
    }

    @Test
    public void diagnosticMasksSecretsAndRoomIds() {
        // The relay goes first so that the log holds the room line; the Yandex start then adds the
        // token to be masked.
        startRelay("Room7Secret");
        host.call("startYandex", args("config", YANDEX));
        host.awaitState("ready");
        String log = (String) diagnostic();
        assertTrue(log, log.contains("joining room <room> (video)") && log.contains("authToken=<secret>"));
        assertFalse(log, log.contains("Room7Secret") || log.contains("tok-123"));
    }

    @Test
    public void everyStateChangeIsPushed() {
        startXray();
        host.call("stop", null);
        host.settle();
        // The expected list starts with an idle that comes before the helper's ready.
        assertEquals(List.of("idle", "ready", "idle"), host.states.stream().map(s -> s.get("state")).toList());
    }

    @Test
    public void unknownMethodsAndMissingArguments() {
        assertEquals("notImplemented", host.call("reconnect", null).code());
        for (String method : new String[] {"start", "startBs6", "startXray", "startYandex", "startWgObf"}) {
            // One argument map serves all five methods: each finds some argument it needs blank or
            // absent.
            assertEquals(method, "missing_session", host.call(method, args("roomId", " ", "host", "h", "key", "k")).code());
        }
        // A blank URL is refused with an empty code rather than missing_session.
        assertEquals(new AppHost.Reply("", "Не передан адрес подписки", null),
            host.call("fetchSubscription", args("url", " ")));
    }

    @Test
    public void configChecksRejectUnusableConfigs() {
        // Two inbounds are rejected even though both are SOCKS.
        String twoInbounds = "{\"inbounds\": [{\"protocol\": \"socks\"}, {\"protocol\": \"socks\"}]}";
        assertEquals(new AppHost.Reply("relay_start_failed", "Конфиг обхода: ожидается один вход", null),
            host.call("startXray", args("config", twoInbounds)));
        assertEquals("Конфиг обхода: вход должен быть SOCKS",
            host.call("startXray", args("config", "{\"inbounds\": [{\"protocol\": \"http\"}]}")).message());
        assertEquals(new AppHost.Reply("start_failed", "Конфигурация обхода БС6 некорректна", null),
            host.call("startBs6", args("config", "{\"bucket\": \"b\"}")));
        assertEquals("Yandex bypass configuration is invalid",
            host.call("startYandex", args("config", "bridge: b\naddress: 127.0.0.1:1080\n")).message());
        assertEquals("Yandex helper listen address is invalid",
            host.call("startYandex", args("config", "bridge: b\nauthToken: t\naddress: 127.0.0.1:9999\n")).message());
    }

    @Test
    public void missingHelperFailsTheStart() throws Exception {
        // An empty temp dir holds no helpers, so start cannot find its helper.
        host.app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("no-helpers").toString();
        assertEquals(new AppHost.Reply("start_failed", "Whitelist relay is unavailable for this device", null),
            host.call("start", args("roomId", "r1")));
    }

    @Test
    public void helperOutputDecidesTheState() throws Exception {
        try (ServerSocket taken = new ServerSocket()) {
            // Holding the SOCKS port 18180 makes both the Xray and the Yandex start end in error
            // while the socket stays open.
            taken.bind(new InetSocketAddress("127.0.0.1", 18180));
            host.call("startXray", args("config", XRAY));
            assertEquals("Помощник обхода не запустился", host.awaitState("error").get("detail"));
            host.call("startYandex", args("config", YANDEX));
            assertEquals("Yandex transport failed to connect", host.awaitState("error").get("detail"));
        }
        // The port is free again here, so BS6 reaches ready; destroying its process then pushes an
        // error.
        host.call("startBs6", args("config", BS6));
        host.awaitState("ready");
        host.plugin.process.destroy();
        assertEquals("BS6 tunnel stopped", host.awaitState("error").get("detail"));
    }

    @Test
    public void stopOrSwitchDoesNotEndAsError() {
        // Switching from the relay to BS6 to Xray and then stopping must never push an error
        // state.
        startRelay("r1");
        host.call("startBs6", args("config", BS6));
        host.awaitState("ready");
        startXray();
        host.call("stop", null);
        host.settle();
        assertEquals("idle", host.last().get("state"));
        assertFalse(host.states.toString(), host.states.stream().anyMatch(s -> "error".equals(s.get("state"))));
    }

    @Test
    public void unresolvableSignalingHostEndsInError() {
        // Without a hosts map, the test expects an error state whose detail names the unreachable
        // signaling host.
        host.call("start", args("roomId", "r1"));
        host.awaitState("error");
        assertTrue(host.states.toString(), host.states.stream()
            .anyMatch(s -> "WB Stream signaling host is unreachable from this device".equals(s.get("detail"))));
    }
}
