package org.ralbevan.http.example;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.ralbevan.http.HttpClientAdapter;
import org.ralbevan.http.HttpClients;
import org.ralbevan.http.HttpRequest;
import org.ralbevan.http.HttpResponse;
import org.ralbevan.http.HttpResponseException;
import org.ralbevan.http.interceptors.loggers.JsonLoggerClient;
import org.ralbevan.http.interceptors.oauth1.OAuth1Interceptor;
import org.ralbevan.http.interceptors.oauth1.Oauth1Config;
import org.ralbevan.http.serializers.JacksonSerializer;

/**
 * Runnable example against the echo server stand-in (stubs/EchoServer.java). The one argument is
 * the server's base URL, such as http://localhost:8080.
 */
public class EchoExample {

    public record Greeting(String text, int count) {
    }

    public static void main(String[] args) throws Exception {
        String base = args[0].replaceAll("/+$", "");
        JacksonSerializer serializer = new JacksonSerializer();
        JsonLoggerClient logger = new JsonLoggerClient();
        Oauth1Config oauth = Oauth1Config.builder()
                .consumerKey("example-consumer").consumerSecret("example-secret")
                .accessToken("example-token").tokenSecret("example-token-secret").build();

        try (HttpClientAdapter client = HttpClients.createDefault()) {
            // Signing runs first, so the logged request shows the (redacted) Authorization header.
            client.addRequestInterceptor(new OAuth1Interceptor(oauth, () -> UUID.randomUUID().toString(), Clock.systemUTC()));
            client.addRequestInterceptor(logger);
            client.addResponseInterceptor(logger);

            HttpResponse<byte[]> json = client.executeBytesOrThrow(HttpRequest.newBuilder().post(base + "/greetings")
                    .body(HttpRequest.Body.ofBytes(serializer.serialize(new Greeting("hello", 3)), "application/json"))
                    .build());
            System.out.println("JSON echoed back: " + serializer.deserialize(json, Greeting.class));

            HttpResponse<String> form = client.executeStringOrThrow(HttpRequest.newBuilder().post(base + "/form")
                    .body(HttpRequest.Body.ofForm(Map.of("name", List.of("Ann Lee"), "lang", List.of("en", "es"))))
                    .build());
            System.out.println("Form echoed back: " + form.getBody());

            HttpResponse<String> multipart = client.executeStringOrThrow(HttpRequest.newBuilder().post(base + "/upload")
                    .body(HttpRequest.Body.ofMultipart(
                            HttpRequest.Part.ofText("note", "hello multipart"),
                            HttpRequest.Part.ofBytes("file", "data.bin", "raw bytes".getBytes(StandardCharsets.UTF_8), "application/octet-stream")))
                    .build());
            System.out.println("Multipart sent as " + multipart.getHeaders().getFirst("Content-Type") + ":\n" + multipart.getBody());

            try {
                client.executeStringOrThrow(HttpRequest.newBuilder().post(base + "/status/404").query("id", "42")
                        .body(HttpRequest.Body.ofString("no such item", "text/plain")).build());
            } catch (HttpResponseException e) {
                System.out.println("Status " + e.getStatusCode() + " raised " + e.getMessage() + " with body \""
                        + e.getResponseAsString() + "\"; query seen by the server: " + e.getHeaders().getFirst("X-Echo-Query"));
            }
        }
    }
}
