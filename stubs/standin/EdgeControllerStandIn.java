/*
 * Stand-in for the edge controller that receives the merged logs, a server that can't be had here:
 * it accepts the POSTs that AsyncLogSenderPool makes to /mergedlog on 127.0.0.1 (port from its
 * argument, default 9004), answers 200 and prints each log, the JSON as received, on one line of
 * standard output.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class EdgeControllerStandIn {

    private EdgeControllerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9004;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mergedlog", exchange -> {
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(json);
            System.out.flush();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.err.println("Edge controller stand-in listening on http://127.0.0.1:" + port + "/mergedlog");
    }
}
