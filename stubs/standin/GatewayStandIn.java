/*
 * Stand-in for the API gateway that loads the handlers, a host program that can't be had here. It
 * does the gateway's part and no more: it creates GarmeRoLogger as an API handler (the logger reads
 * its settings from -D system properties) and GarmeRoSynapseHandler as a global handler, listens
 * for HTTP on 127.0.0.1 (port from its argument, default 8280), builds each request's Axis2 and
 * Synapse contexts as the pass-through transport does, answers as a backend that echoes the request
 * body, and runs the response through the handlers in the gateway's order.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.Phase;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.transport.passthru.Pipe;
import org.apache.synapse.transport.passthru.util.ControlledByteBuffer;
import org.garmero.GarmeRoLogger;
import org.garmero.GarmeRoSynapseHandler;

public final class GatewayStandIn {

    /** The pass-through transport's default buffer size; a larger body does not fit in the pipe at once. */
    private static final int PIPE_BUFFER_SIZE = 16384;

    private final ConfigurationContext configurationContext;
    private final Phase messageOut = new Phase("MessageOut");
    private final GarmeRoLogger apiHandler = new GarmeRoLogger();
    private final GarmeRoSynapseHandler globalHandler = new GarmeRoSynapseHandler();

    private GatewayStandIn() {
        AxisConfiguration axisConfiguration = new AxisConfiguration();
        axisConfiguration.setGlobalOutPhase(new ArrayList<>(List.of(messageOut)));
        axisConfiguration.setOutFaultPhases(new ArrayList<>(List.of(new Phase("MessageOut"))));
        configurationContext = new ConfigurationContext(axisConfiguration);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8280;
        GatewayStandIn gateway = new GatewayStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", gateway::serve);
        server.start();
        System.err.println("Gateway stand-in listening on http://127.0.0.1:" + port);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> requestHeaders.put(name, values.get(0)));
            String contentType = requestHeaders.get("Content-Type");

            MessageContext axis2Request = newAxis2Context(requestHeaders, body, "request");
            axis2Request.setProperty("HTTP_METHOD", exchange.getRequestMethod());
            axis2Request.setProperty(MessageContext.REMOTE_ADDR,
                exchange.getRemoteAddress().getAddress().getHostAddress());
            Axis2MessageContext request = new Axis2MessageContext(axis2Request, null, null);
            request.setProperty("REST_FULL_REQUEST_PATH", exchange.getRequestURI().toString());
            apiHandler.handleRequest(request);

            // The backend echoes the body; its response arrives in a new Axis2 context under a new
            // Synapse context that carries the request's properties.
            Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            MessageContext axis2Response = newAxis2Context(responseHeaders, body, "response");
            axis2Response.setProperty("HTTP_SC", 200);
            if (contentType != null) {
                responseHeaders.put("Content-Type", contentType);
                axis2Response.setProperty("messageType", contentType);
            }
            Axis2MessageContext response = new Axis2MessageContext(axis2Response, null, null);
            for (Object key : request.getPropertyKeySet()) {
                response.setProperty((String) key, request.getProperty((String) key));
            }
            apiHandler.handleResponse(response);
            globalHandler.handleResponseOutFlow(response);
            messageOut.invoke(axis2Response);

            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private MessageContext newAxis2Context(Map<String, String> headers, byte[] body, String pipeName) {
        MessageContext axis2Context = configurationContext.createMessageContext();
        axis2Context.setMessageID("urn:uuid:" + UUID.randomUUID());
        axis2Context.setProperty(MessageContext.TRANSPORT_HEADERS, headers);
        Pipe pipe = new Pipe(new ControlledByteBuffer(ByteBuffer.allocate(PIPE_BUFFER_SIZE)), pipeName, null);
        // Only the first 16384 bytes ever enter the pipe, so the handlers see at most that much,
        // while the client still gets the whole body echoed. The real pass-through transport
        // instead refills the pipe as the body streams in.
        pipe.getBuffer().put(body, 0, Math.min(body.length, PIPE_BUFFER_SIZE));
        axis2Context.setProperty("pass-through.pipe", pipe);
        return axis2Context;
    }
}
