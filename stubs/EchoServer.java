/*
 * Stand-in for the HTTP API that a caller of this library talks to; not part of the library.
 * Start with: java stubs/EchoServer.java PORT
 *
 * Bound to localhost. Every request gets status 200, or NNN for a path /status/NNN. The body is
 * the request body as received, under the request's Content-Type. X-Echo-Method, X-Echo-Path and
 * X-Echo-Query tell the raw method, path and query, and each request header comes back as
 * X-Echo-<name>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class EchoServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", EchoServer::echo);
        server.start();
        System.out.println("EchoServer listening on http://localhost:" + port + "/");
    }

    private static void echo(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = path.matches("/status/\\d{3}") ? Integer.parseInt(path.substring(8)) : 200;

        com.sun.net.httpserver.Headers out = exchange.getResponseHeaders();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            out.put("X-Echo-" + header.getKey(), header.getValue());
        }
        out.set("X-Echo-Method", exchange.getRequestMethod());
        out.set("X-Echo-Path", path);
        out.set("X-Echo-Query", query == null ? "" : query);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            out.set("Content-Type", contentType);
        }

        boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (!noBody) {
                os.write(body);
            }
        }
    }
}
