/*
 * Builds a multipart/form-data body as an ordered list of streams that, read one after another,
 * form the whole body. Each part adds a header block, its content and a CRLF, and a closing
 * boundary line ends the list.
 */
package org.ralbevan.http.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ralbevan.http.HttpRequest;

public class MultipartUtils {

    public static final String CRLF = "\r\n";

    public static List<InputStream> createMultipart(HttpRequest.MultipartBody multipartBody, String boundary) {
        List<InputStream> streams = new ArrayList<>();

        for (HttpRequest.Part part : multipartBody.getParts()) {
            StringBuilder partHeaders = new StringBuilder()
                    .append("--").append(boundary).append(CRLF)
                    .append("Content-Disposition: form-data; name=\"").append(part.getName()).append("\"");
            // An empty filename is treated like none, so no filename attribute is written.
            if (part.getFilename() != null && !part.getFilename().isEmpty()) {
                partHeaders.append("; filename=\"").append(part.getFilename()).append("\"");
            }
            partHeaders.append(CRLF);
            if (part.getContentType() != null) {
                partHeaders.append("Content-Type: ").append(part.getContentType()).append(CRLF);
            }
            // The blank line ends the headers; for part "a" with boundary "b" and no filename or
            // type, the block is --b, CRLF, Content-Disposition: form-data; name="a", CRLF, CRLF.
            partHeaders.append(CRLF);

            streams.add(new ByteArrayInputStream(partHeaders.toString().getBytes(StandardCharsets.UTF_8)));
            try {
                // Bytes win over a stream, a stream over a file; a part with none gets only
                // headers and the CRLF.
                if (part.getData() != null) {
                    streams.add(new ByteArrayInputStream(part.getData()));
                } else if (part.getStream() != null) {
                    streams.add(part.getStream());
                } else if (part.getFile() != null) {
                    streams.add(Files.newInputStream(part.getFile()));
                }
            } catch (IOException ioe) {
                // The body owns the streams gathered so far, so they are closed before failing.
                for (InputStream opened : streams) {
                    try {
                        opened.close();
                    } catch (IOException closeFailure) {
                        ioe.addSuppressed(closeFailure);
                    }
                }
                throw new UncheckedIOException("Failed to open part stream", ioe);
            }
            streams.add(new ByteArrayInputStream(CRLF.getBytes(StandardCharsets.UTF_8)));
        }

        // The closing delimiter is written even when there are no parts.
        streams.add(new ByteArrayInputStream(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8)));
        return Collections.unmodifiableList(streams);
    }
}
