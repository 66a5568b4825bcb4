package org.ralbevan.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRequestBodyTest {

    @Test
    void formBodySerializesEveryValueEncoded() {
        Map<String, List<String>> form = new LinkedHashMap<>();
        form.put("q", List.of("a b&c", "ü"));
        form.put("x=y", List.of(""));
        HttpRequest request = HttpRequest.newBuilder().post("https://example.com/")
                .header("content-type", "text/plain")
                .body(HttpRequest.Body.ofForm(form))
                .build();

        HttpRequest.FormBody body = (HttpRequest.FormBody) request.getBody();
        assertEquals("q=a+b%26c&q=%C3%BC&x%3Dy=", new String(body.serialize(), StandardCharsets.UTF_8));
        assertSame(body.serialize(), body.serialize());
        assertEquals(List.of("application/x-www-form-urlencoded"), request.getHeaders().get("Content-Type"));
    }

    @Test
    void multipartStreamsHoldEveryPart(@TempDir Path dir) throws IOException {
        Path file = Files.writeString(dir.resolve("notes.txt"), "file text");
        HttpRequest request = HttpRequest.newBuilder().post("https://example.com/upload")
                .header("Content-Type", "application/json")
                .body(HttpRequest.Body.ofMultipart(
                        HttpRequest.Part.ofBytes("raw", "a.bin", new byte[]{1, 2}, "application/octet-stream"),
                        HttpRequest.Part.ofText("note", "héllo"),
                        HttpRequest.Part.ofForm("form", Map.of("k", List.of("v w"))),
                        HttpRequest.Part.ofStream("s", "", new ByteArrayInputStream("streamed".getBytes(StandardCharsets.UTF_8)), null),
                        HttpRequest.Part.ofFile("doc", file, "text/plain")))
                .build();
        assertNull(request.getHeaders().getFirst("Content-Type"));

        HttpRequest.MultipartBody body = (HttpRequest.MultipartBody) request.getBody();
        List<InputStream> streams = body.getStreams();
        String boundary = body.getContentType().substring("multipart/form-data; boundary=".length());
        String text = new String(new SequenceInputStream(Collections.enumeration(streams)).readAllBytes(), StandardCharsets.UTF_8);

        String d = "--" + boundary + "\r\nContent-Disposition: form-data; name=";
        assertEquals(d + "\"raw\"; filename=\"a.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0001\u0002\r\n"
                + d + "\"note\"\r\nContent-Type: text/plain\r\n\r\nhéllo\r\n"
                + d + "\"form\"\r\nContent-Type: application/x-www-form-urlencoded\r\n\r\nk=v+w\r\n"
                + d + "\"s\"\r\n\r\nstreamed\r\n"
                + d + "\"doc\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\nfile text\r\n"
                + "--" + boundary + "--\r\n", text);
        assertSame(streams, body.getStreams());
    }
}
