package org.ralbevan.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralbevan.http.serializers.JacksonSerializer;

class JdkHttpClientAdapterTest {

    private static HttpServer server;
    private static String base;
    /** The last exchange the server saw, with the request body it read. */
    private static volatile HttpExchange seen;
    private static volatile String seenBody;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            seen = exchange;
            seenBody = new String(body, StandardCharsets.UTF_8);
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] answer = missing ? "not here".getBytes(StandardCharsets.UTF_8) : body;
            exchange.getResponseHeaders().set("X-Answer", "yes");
            exchange.sendResponseHeaders(missing ? 404 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    record Item(String name, int qty) {
    }

    private static HttpRequest post(String text) {
        return HttpRequest.newBuilder().post(base + "/echo").body(HttpRequest.Body.ofString(text, "text/plain")).build();
    }

    @Test
    void everyExecuteMethodReturnsTheResponse() throws IOException {
        try (HttpClientAdapter client = HttpClients.createDefault()) {
            HttpResponse<byte[]> bytes = client.executeBytes(post("one"));
            assertEquals(200, bytes.getStatusCode());
            assertEquals("one", new String(bytes.getBody(), StandardCharsets.UTF_8));
            assertEquals("yes", bytes.getHeaders().getFirst("x-answer"));

            assertEquals("two", client.executeString(post("two")).getBody());
            try (InputStream stream = client.executeStream(post("three")).getBody()) {
                assertEquals("three", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
            AtomicReference<String> consumed = new AtomicReference<>();
            client.execute(post("four"), response -> {
                try (InputStream stream = response.getBody()) {
                    consumed.set(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            assertEquals("four", consumed.get());
        }
    }

    @Test
    void orThrowRaisesOnErrorStatusWithBody() throws IOException {
        try (HttpClientAdapter client = HttpClients.createDefault()) {
            HttpRequest missing = HttpRequest.newBuilder().get(base + "/missing").build();
            HttpResponseException text = assertThrows(HttpResponseException.class, () -> client.executeStringOrThrow(missing));
            assertEquals(404, text.getStatusCode());
            assertEquals("not here", text.getResponseAsString());
            HttpResponseException stream = assertThrows(HttpResponseException.class, () -> client.executeStreamOrThrow(missing));
            assertEquals("not here", stream.getResponseAsString());
            assertEquals("yes", stream.getHeaders().getFirst("X-Answer"));
        }
    }

    @Test
    void interceptorsRunOnceEachInOrder() throws IOException {
        List<String> calls = new ArrayList<>();
        try (HttpClientAdapter client = HttpClients.createDefault()) {
            client.addRequestInterceptor(request -> calls.add("first"));
            client.addRequestInterceptor(request -> {
                calls.add("second");
                request.getHeaders().set("X-Added", "yes");
            });
            client.addResponseInterceptor(response -> calls.add("response " + response.getStatusCode()));
            HttpRequest request = post("hi");

            assertSame(request, client.executeBytes(request).getRequest());
            assertEquals(List.of("first", "second", "response 200"), calls);
            assertEquals("yes", seen.getRequestHeaders().getFirst("X-Added"));
        }
    }

    @Test
    void queryHeadersAndEveryBodyTypeArrive() throws IOException {
        try (HttpClientAdapter client = HttpClients.createDefault()) {
            byte[] window = "xxwindowyy".getBytes(StandardCharsets.UTF_8);
            client.executeBytes(HttpRequest.newBuilder().put(base + "/b?fixed=1")
                    .query("q", "a b&c").query("q", "2")
                    .header("X-Multi", "one").header("X-Multi", "two")
                    .body(HttpRequest.Body.ofBytes(window, 2, 6, "application/octet-stream")).build());
            assertEquals("PUT", seen.getRequestMethod());
            assertEquals(Map.of("fixed", List.of("1"), "q", List.of("a b&c", "2")), QueryParams.parse(seen.getRequestURI().getRawQuery()));
            assertEquals(List.of("one", "two"), seen.getRequestHeaders().get("X-Multi"));
            assertEquals("window", seenBody);

            client.executeBytes(HttpRequest.newBuilder().post(base + "/s")
                    .body(HttpRequest.Body.ofStream(new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)))).build());
            assertEquals("streamed", seenBody);

            client.executeBytes(HttpRequest.newBuilder().post(base + "/f")
                    .body(HttpRequest.Body.ofForm(Map.of("name", List.of("Ann Lee")))).build());
            assertEquals("name=Ann+Lee", seenBody);
            assertEquals("application/x-www-form-urlencoded", seen.getRequestHeaders().getFirst("Content-Type"));

            HttpRequest.MultipartBody multipart = (HttpRequest.MultipartBody) HttpRequest.Body.ofMultipart(HttpRequest.Part.ofText("note", "hello"));
            client.executeBytes(HttpRequest.newBuilder().post(base + "/m").body(multipart).build());
            assertEquals(multipart.getContentType(), seen.getRequestHeaders().getFirst("Content-Type"));
            assertTrue(seenBody.contains("name=\"note\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"), seenBody);
            assertTrue(seenBody.endsWith("--\r\n"), seenBody);
        }
    }

    @Test
    void streamResponseDeserializesOrGivesSupplierObjectWhenEmpty() throws IOException {
        Serializer serializer = new JacksonSerializer();
        try (HttpClientAdapter client = HttpClients.createDefault()) {
            HttpRequest json = HttpRequest.newBuilder().post(base + "/json")
                    .body(HttpRequest.Body.ofString("{\"name\":\"s\",\"qty\":1}", "application/json")).build();
            assertEquals(new Item("s", 1), serializer.deserialize(client.executeStream(json), Item.class));
            Item fallback = new Item("none", 0);
            assertSame(fallback, serializer.deserialize(client.executeStream(post("")), Item.class, () -> fallback));
        }
    }
}
