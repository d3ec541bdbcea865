/*
 * Starts a local HTTP receiver for /mergedlog, publishes its address in the edgeControllerUri
 * system property, and builds one Axis2 configuration whose outgoing and fault flows each hold a
 * MessageOut phase. Each test makes a fresh GarmeRoLogger and builds request and response contexts
 * the way the gateway does. It drives them through handleRequest and handleResponse, the global
 * handler, or a MessageOut phase. It then reads what reached the receiver from a shared queue,
 * decoding the base64 bodies to compare them. Because sending is asynchronous, every check waits
 * on that queue rather than on the handler calls.
 */
package org.garmero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Phase;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.transport.passthru.Pipe;
import org.apache.synapse.transport.passthru.util.ControlledByteBuffer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the handlers as the gateway joins them; the edge controller is a receiver on 127.0.0.1. */
class GarmeRoLoggerTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Each entry is {request URI with query, body}; static so the server callback and all tests
     * share it.
     */
    private static final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private static HttpServer edgeController;
    private static String edgeControllerUri;
    private static ConfigurationContext configurationContext;
    private static Phase outMessageOut;
    private static Phase outFaultMessageOut;

    private GarmeRoLogger logger;

    @BeforeAll
    static void startEdgeControllerAndGateway() throws Exception {
        // Port 0 lets the OS pick a free port, read back on the next lines to form the URI.
        edgeController = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        edgeController.createContext("/mergedlog", exchange -> {
            received.add(new String[] {exchange.getRequestURI().toString(),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // A length of -1 sends 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        edgeController.start();
        edgeControllerUri = "http://127.0.0.1:" + edgeController.getAddress().getPort() + "/mergedlog";
        // Set before any logger is created, so each logger made in createLogger reads this
        // receiver's address.
        System.setProperty("edgeControllerUri", edgeControllerUri);

        AxisConfiguration axisConfiguration = new AxisConfiguration();
        // Two separate Phase objects with the same name, one per flow, so handlerCount can check
        // registration in each flow on its own.
        outMessageOut = new Phase("MessageOut");
        outFaultMessageOut = new Phase("MessageOut");
        axisConfiguration.setGlobalOutPhase(new ArrayList<>(List.of(outMessageOut)));
        axisConfiguration.setOutFaultPhases(new ArrayList<>(List.of(outFaultMessageOut)));
        configurationContext = new ConfigurationContext(axisConfiguration);
    }

    @AfterAll
    static void stopEdgeController() {
        edgeController.stop(0);
        // Cleared so later test classes in the same JVM do not inherit the address.
        System.clearProperty("edgeControllerUri");
    }

    @BeforeEach
    void createLogger() {
        // Empties the shared queue so nextLog starts with this test's logs.
        received.clear();
        // A fresh logger per test keeps one test's setters from reaching the next.
        logger = new GarmeRoLogger();
    }

    private static Pipe pipe(byte[] body) {
        // Bodies passed here must fit in the 1024-byte buffer.
        Pipe pipe = new Pipe(new ControlledByteBuffer(ByteBuffer.allocate(1024)), "test", null);
        pipe.getBuffer().put(body, 0, body.length);
        return pipe;
    }

    private static Axis2MessageContext request(String method, String path, String contentType, String body) {
        MessageContext axis2 = new MessageContext();
        axis2.setConfigurationContext(configurationContext);
        axis2.setMessageID("urn:uuid:" + UUID.randomUUID());
        axis2.setProperty("HTTP_METHOD", method);
        // Case-insensitive like transport headers, so a lookup of "content-type" still finds the
        // value.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("Content-Type", contentType);
        axis2.setProperty("TRANSPORT_HEADERS", headers);
        axis2.setProperty("REMOTE_ADDR", "127.0.0.1");
        axis2.setProperty("pass-through.pipe", pipe(body.getBytes(StandardCharsets.UTF_8)));
        // Wraps the Axis2 context in a Synapse context with no Synapse configuration or
        // environment.
        Axis2MessageContext synapse = new Axis2MessageContext(axis2, null, null);
        // The path keeps its query string; the logs report it as Uri.
        synapse.setProperty("REST_FULL_REQUEST_PATH", path);
        return synapse;
    }

    /** A backend's response: a new Axis2 context under a Synapse context carrying the request's properties. */
    private static Axis2MessageContext response(Axis2MessageContext request, Object status, String contentType, String body) {
        MessageContext axis2 = new MessageContext();
        axis2.setConfigurationContext(configurationContext);
        // A null status leaves HTTP_SC unset; responseCodeRules passes the string "abc" instead to
        // test a non-numeric code.
        if (status != null) {
            axis2.setProperty("HTTP_SC", status);
        }
        axis2.setProperty("TRANSPORT_HEADERS", new TreeMap<>(Map.of("Content-Type", contentType)));
        axis2.setProperty("messageType", contentType);
        // A null body means no pipe at all, as for the 204 used in
        // bodiesOutsideTheFiltersAreLeftOut.
        if (body != null) {
            axis2.setProperty("pass-through.pipe", pipe(body.getBytes(StandardCharsets.UTF_8)));
        }
        Axis2MessageContext synapse = new Axis2MessageContext(axis2, null, null);
        // Copies every property of the request's Synapse context, including any that handleRequest
        // set, because the gateway carries them from request to response.
        for (Object key : request.getPropertyKeySet()) {
            synapse.setProperty((String) key, request.getProperty((String) key));
        }
        return synapse;
    }

    private Axis2MessageContext exchange(String method, String path, String body) {
        Axis2MessageContext request = request(method, path, "application/json", body);
        // true means the handler lets the flow continue; each exchange asserts this for request
        // and response.
        assertTrue(logger.handleRequest(request));
        Axis2MessageContext response = response(request, 200, "application/json", "{\"ok\":true}");
        assertTrue(logger.handleResponse(response));
        return response;
    }

    private static JsonNode nextLog() throws Exception {
        // Waits up to 10 s because a worker thread sends the log; null means nothing arrived in
        // time.
        String[] log = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(log, "no merged log reached the edge controller");
        // Index 1 is the posted body; index 0 holds the URI with its query.
        return JSON.readTree(log[1]);
    }

    private static String body64(JsonNode part) {
        // Body64 holds the body in base64, decoded here as UTF-8 text.
        return new String(Base64.getDecoder().decode(part.get("Body64").asText()), StandardCharsets.UTF_8);
    }

    private static int handlerCount(Phase phase) {
        // Counts only this logger's Axis2 out-flow handler, so other handlers in the phase do not
        // matter.
        return (int) phase.getHandlers().stream().filter(h -> h instanceof GarmeRoAxis2OutFlowHandler).count();
    }

    @Test
    void requestAndBackendResponseAreSentAsOneMergedLog() throws Exception {
        Axis2MessageContext request = request("POST", "/orders?x=1", "application/json", "{\"id\":1}");
        // Taken before handleRequest, so Started_at must be this value or later.
        long before = System.currentTimeMillis();
        logger.handleRequest(request);
        logger.handleResponse(response(request, 201, "application/json", "{\"created\":1}"));

        String[] sent = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(sent);
        // The receiver sees the query the sender appends to the configured URI.
        assertTrue(sent[0].startsWith("/mergedlog?sensor=wso2&cap=nohb"), sent[0]);
        JsonNode log = JSON.readTree(sent[1]);
        JsonNode req = log.get("Request");
        assertEquals("/orders?x=1", req.get("Uri").asText());
        assertEquals("POST", req.get("Method").asText());
        assertEquals("{\"id\":1}", body64(req));
        assertEquals("application/json", req.get("Headers").get("Content-Type").asText());
        JsonNode resp = log.get("Response");
        assertEquals(201, resp.get("status").asInt());
        assertEquals("wso2", resp.get("Headers").get("X-As-Sensor-Instance").asText());
        assertFalse(resp.get("Headers").get("X-As-Sensor-Hostname").asText().isEmpty());
        assertEquals("{\"created\":1}", body64(resp));
        assertEquals("127.0.0.1", log.get("client_ip").asText());
        assertTrue(log.get("Started_at").asLong() >= before);
        assertTrue(log.get("latencies").get("request").asLong() >= 0);
    }

    @Test
    void globalHandlerLogsTheResponseOnItsWayOut() throws Exception {
        Axis2MessageContext request = request("PUT", "/orders/7", "application/json", "{\"id\":7}");
        logger.handleRequest(request);
        // The global handler alone, with no handleResponse call, must still yield the merged log.
        assertTrue(new GarmeRoSynapseHandler().handleResponseOutFlow(response(request, 200, "application/json", "{}")));

        JsonNode log = nextLog();
        assertEquals("/orders/7", log.get("Request").get("Uri").asText());
        assertEquals("{}", body64(log.get("Response")));
    }

    @Test
    void axis2HandlerIsRegisteredOnceAndLogsRespondedMessages() throws Exception {
        Axis2MessageContext request = request("POST", "/echo", "application/json", "{\"a\":1}");
        logger.handleRequest(request);
        // A second request must not add the Axis2 handler again; each phase ends with exactly one.
        logger.handleRequest(request("GET", "/other", "application/json", ""));
        assertEquals(1, handlerCount(outMessageOut));
        assertEquals(1, handlerCount(outFaultMessageOut));

        // <respond/>: the inbound Axis2 context goes out itself, its JSON payload held by JsonUtil.
        MessageContext inbound = request.getAxis2MessageContext();
        inbound.setProperty("HTTP_SC", 200);
        inbound.setProperty("messageType", "application/json");
        // Same key as JsonUtil.JSON_INPUT_STREAM, where the gateway keeps a JSON payload that is
        // answered directly.
        inbound.setProperty("org.apache.synapse.commons.json.JsonInputStream",
            new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8)));
        // Running the phase calls the registered handler, which emits the log for this outgoing
        // context.
        outMessageOut.invoke(inbound);

        JsonNode log = nextLog();
        assertEquals("/echo", log.get("Request").get("Uri").asText());
        assertEquals("{\"a\":1}", body64(log.get("Response")));
    }

    @Test
    void resizedSenderPoolStillDeliversLogs() throws Exception {
        // Both settings take strings and rebuild the sender pool; the log must still arrive
        // afterwards.
        logger.setLogSenderThreads("3");
        logger.setLogQueueSizeLimit("7");
        exchange("POST", "/after-resize", "{}");
        assertEquals("/after-resize", nextLog().get("Request").get("Uri").asText());
    }

    @Test
    void failedSendIsDroppedAndANewUriTakesEffect() throws Exception {
        int closedPort;
        // Binding and closing a socket yields a port with no listener, so the send is refused and
        // dropped.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        logger.setEdgeControllerUri("http://127.0.0.1:" + closedPort + "/mergedlog");
        exchange("POST", "/lost", "{}");
        // Gives a worker time to take /lost and fail against the closed port; without it, the
        // worker could read the new URI first and deliver /lost, so nextLog would not return
        // /delivered.
        Thread.sleep(500);
        logger.setEdgeControllerUri(edgeControllerUri);
        exchange("POST", "/delivered", "{}");
        assertEquals("/delivered", nextLog().get("Request").get("Uri").asText());
        // Nothing more within 300 ms shows that /lost was dropped, not retried.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void skippedRequestsSendNothing() throws Exception {
        // "([broken" is not a valid regex; the test expects the other two patterns to apply
        // anyway: /health/live matches ^/health and /api/metrics matches /metrics$.
        logger.setSkipUris("^/health,([broken,/metrics$");
        exchange("OPTIONS", "/orders", "");
        exchange("GET", "/img/logo.PNG?v=2", "");
        exchange("GET", "/health/live", "");
        exchange("GET", "/api/metrics", "");
        exchange("GET", "/api/orders", "");
        // Nothing was queued for the skipped requests, so the first log is the last request's.
        assertEquals("/api/orders", nextLog().get("Request").get("Uri").asText());
    }

    @Test
    void bodiesOutsideTheFiltersAreLeftOut() throws Exception {
        Axis2MessageContext text = request("POST", "/notes", "text/plain", "hello");
        logger.handleRequest(text);
        logger.handleResponse(response(text, 200, "text/plain", "hi"));
        JsonNode log = nextLog();
        // text/plain bodies are outside the body filters, so both Body64 fields are empty strings.
        assertEquals("", log.get("Request").get("Body64").asText());
        assertEquals("", log.get("Response").get("Body64").asText());

        // With a 10-byte limit, {"id":123456} has 13 bytes, so the request body is left out and
        // the request is marked as truncated.
        logger.setMaxPayloadSize("10");
        Axis2MessageContext large = request("POST", "/large", "application/json", "{\"id\":123456}");
        logger.handleRequest(large);
        logger.handleResponse(response(large, 204, "application/json", null));
        log = nextLog();
        assertEquals("", log.get("Request").get("Body64").asText());
        assertEquals("true", log.get("Request").get("Headers").get("x-as-req-truncated-body").asText());
        // The request's truncation must not mark a response that has no body.
        assertFalse(log.get("Response").get("Headers").has("x-as-resp-truncated-body"));

        // {} has 2 bytes and passes, while the response {"long":true} has 13, so only the response
        // is marked.
        Axis2MessageContext small = request("POST", "/small", "application/json", "{}");
        logger.handleRequest(small);
        logger.handleResponse(response(small, 200, "application/json", "{\"long\":true}"));
        log = nextLog();
        assertFalse(log.get("Request").get("Headers").has("x-as-req-truncated-body"));
        assertEquals("true", log.get("Response").get("Headers").get("x-as-resp-truncated-body").asText());
    }

    @Test
    void responseCodeRules() throws Exception {
        logger.setDefaultResponseCode("202");
        Axis2MessageContext request = request("GET", "/status", "application/json", "");
        logger.handleRequest(request);
        // "abc" is no usable status, so the default 202 takes its place.
        logger.handleResponse(response(request, "abc", "application/json", null));
        assertEquals(202, nextLog().get("Response").get("status").asInt());

        // The override replaces even a real 200 and is echoed in a response header.
        logger.setOverrideResponseCode("299");
        exchange("GET", "/status", "");
        JsonNode response = nextLog().get("Response");
        assertEquals(299, response.get("status").asInt());
        assertEquals("299", response.get("Headers").get("x-as-resp-override-response-code").asText());
    }

    @Test
    void aMessageIsLoggedOnlyOnce() throws Exception {
        // One sender thread keeps send order equal to queue order, so /once and /next must arrive
        // in that order.
        logger.setLogSenderThreads("1");
        Axis2MessageContext response = exchange("POST", "/once", "{}");
        // Sends the same response through the global handler and the MessageOut phase; any
        // duplicate log would arrive before /next and fail the second assertion.
        new GarmeRoSynapseHandler().handleResponseOutFlow(response);
        outMessageOut.invoke(response.getAxis2MessageContext());
        exchange("POST", "/next", "{}");
        assertEquals("/once", nextLog().get("Request").get("Uri").asText());
        assertEquals("/next", nextLog().get("Request").get("Uri").asText());
    }
}
