/*
 * Checks that JsonLoggerClient writes one JSON log line for each intercepted request or response.
 * It redacts credential-like headers, query values, form fields and JSON body fields. It ties the
 * two lines together through a correlation id that it adds to the request. Each test captures
 * standard error through logLines, so the logger output must reach System.err as lines that each
 * hold one JSON object with an "http" member. The later tests check the body size limit, and check
 * that streamed bodies stay readable after logging.
 */
package org.ralbevan.http.interceptors.loggers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralbevan.http.HttpRequest;
import org.ralbevan.http.HttpResponse;

class JsonLoggerClientTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Runs the action and returns the "http" object of each JSON line that slf4j-simple printed. */
    private static List<JsonNode> logLines(Runnable action) throws Exception {
        // System.err is replaced for the whole process, so the finally block restores it even if
        // the action throws; otherwise later output in the run would disappear into this buffer.
        PrintStream original = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        List<JsonNode> lines = new ArrayList<>();
        for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
            // Each printed line has a text prefix before the JSON, so parsing starts at the first
            // brace. A line with no brace makes indexOf return -1, and substring then throws,
            // failing the test.
            lines.add(MAPPER.readTree(line.substring(line.indexOf('{'))).get("http"));
        }
        return lines;
    }

    @Test
    void logsRedactedRequestAndCorrelatedResponse() throws Exception {
        JsonLoggerClient logger = new JsonLoggerClient();
        HttpRequest request = HttpRequest.newBuilder().post("https://example.com/login")
                .header("Authorization", "Bearer secret")
                .query("access_token", "t0ken")
                .query("page", "2")
                .body(HttpRequest.Body.ofForm(Map.of("api-key", List.of("k"), "user", List.of("ann"))))
                .build();
        HttpResponse<byte[]> response = HttpResponse.ofBytes(request, 200,
                Map.of("content-type", List.of("application/json")),
                "{\"user\":\"ann\",\"session\":{\"access_token\":\"abc\"}}".getBytes(StandardCharsets.UTF_8));

        List<JsonNode> lines = logLines(() -> {
            logger.intercept(request);
            logger.intercept(response);
        });

        assertEquals(2, lines.size());
        JsonNode req = lines.get(0);
        // The correlation id is read back from the request object itself, so intercept(request)
        // must add this header to the request. The response line must then repeat the same value.
        String correlation = request.getHeaders().getFirst("X-Correlation-ID");
        assertNotNull(correlation);
        assertEquals("request", req.get("type").asText());
        assertEquals(correlation, req.get("correlation").asText());
        // Header, query and form values are logged as lists, hence the trailing /0 in these
        // pointers. The JSON response body further down is logged as a parsed object, so its
        // pointers have no index.
        assertEquals("[REDACTED]", req.at("/headers/Authorization/0").asText());
        assertEquals("[REDACTED]", req.at("/query/access_token/0").asText());
        assertEquals("2", req.at("/query/page/0").asText());
        assertEquals("[REDACTED]", req.at("/body/api-key/0").asText());
        assertEquals("ann", req.at("/body/user/0").asText());

        JsonNode res = lines.get(1);
        assertEquals("response", res.get("type").asText());
        assertEquals(correlation, res.get("correlation").asText());
        assertEquals(200, res.get("status").asInt());
        assertEquals("ann", res.at("/body/user").asText());
        assertEquals("[REDACTED]", res.at("/body/session/access_token").asText());
    }

    @Test
    void redactsJsonBodiesLongerThanTheLimitBeforeCuttingThem() throws Exception {
        // The token sits at the very start, and the padding brings the document to 31 + 2,100 + 2
        // = 2,133 bytes, well past the limit. A redacted token in the output therefore shows that
        // redaction ran on the whole JSON before it was cut.
        byte[] json = ("{\"access_token\":\"t0ken\",\"pad\":\"" + "x".repeat(2_100) + "\"}").getBytes(StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder().post("https://example.com/login")
                .body(HttpRequest.Body.ofBytes(json, "application/json"))
                .build();
        HttpResponse<byte[]> response = HttpResponse.ofBytes(request, 200,
                Map.of("content-type", List.of("application/json")), json);
        JsonLoggerClient logger = new JsonLoggerClient();

        List<JsonNode> lines = logLines(() -> {
            logger.intercept(request);
            logger.intercept(response);
        });

        assertEquals(2, lines.size());
        for (JsonNode line : lines) {
            String body = line.get("body").asText();
            // The prefix check also relies on the redacted JSON being written back compact and in
            // its original key order.
            assertTrue(body.startsWith("{\"access_token\":\"[REDACTED]\",\"pad\":\"xxx"));
            // The request line and the response line must both come out at exactly this length, so
            // both paths apply the same cut limit.
            assertEquals(2_001, body.length());
        }
    }

    @Test
    void previewsStreamsWithoutConsumingThem() throws Exception {
        byte[] data = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        HttpRequest request = HttpRequest.newBuilder().put("https://example.com/blob")
                .body(HttpRequest.Body.ofStream(stream, "application/octet-stream"))
                .build();

        JsonNode line = logLines(() -> new JsonLoggerClient().intercept(request)).get(0);

        // Only the first 10 of the 16 bytes appear, followed by an ellipsis. Reading the stream
        // afterwards must still yield all 16 bytes, so logging must not leave the stream's
        // position advanced.
        assertEquals("0123456789\u2026", line.get("body").asText());
        assertArrayEquals(data, stream.readAllBytes());
    }
}
