package com.velledex.http;

import com.velledex.http.message.ResponseInfo;
import com.velledex.http.util.ContentLengthParser;
import com.velledex.proxyserver.AbstractResponse;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * An HTTP response: status line, header fields and, when read whole, its body. A response that is
 * relayed is parsed from its header block (parse), and its body then streams past it.
 */
public class ResponseModel {

    public static final class HttpStatusLine {
        public final String version;
        public final int statusCode;
        public final String reason;

        HttpStatusLine(String version, int statusCode, String reason) {
            this.version = version;
            this.statusCode = statusCode;
            this.reason = reason;
        }

        /** Parses "HTTP/1.1 200 OK"; the reason may be empty. */
        public HttpStatusLine(String line) throws ParseException {
            String[] parts = line.trim().split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                throw new ParseException("Bad status line: " + line, 0);
            }
            try {
                this.statusCode = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                throw new ParseException("Bad status code: " + line, parts[0].length() + 1);
            }
            this.version = parts[0];
            this.reason = parts.length > 2 ? parts[2] : "";
        }

        @Override
        public String toString() {
            return version + " " + statusCode + " " + reason;
        }
    }

    public HttpStatusLine line;
    private final HttpRequest request;
    private final HttpHeaders headers = new HttpHeaders();
    private ByteBuffer body = ByteBuffer.allocate(0);
    private boolean headersParsed;

    public ResponseModel(HttpRequest request, int statusCode, String reason) {
        this.request = request;
        this.line = new HttpStatusLine("HTTP/1.1", statusCode, reason);
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    /** The body read whole (readBody); empty for a response whose body streams past. */
    public ByteBuffer getBody() {
        return body.duplicate();
    }

    public boolean isChunked() {
        String encoding = headers.getHeader(HttpHeaders.HeaderName.TRANSFER_ENCODING);
        return encoding != null && encoding.toLowerCase(Locale.ROOT).contains("chunked");
    }

    /** True once the header block is parsed: what follows on the connection is body. */
    public boolean isBodyBuffered() {
        return headersParsed;
    }

    public void readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        body = ByteBuffer.wrap(out.toByteArray());
    }

    /**
     * Reads the status line and header fields up to the empty line, copying the raw bytes to
     * rawHeaders when given, and fills info from Content-Length. The stream is left at the body.
     * A header block cut short, or a line that is not a header field, is a ParseException. The
     * listener hears of the headers.
     */
    public void parse(InputStream in, ResponseInfo info, Logger logger, OutputStream rawHeaders,
            AbstractResponse listener) throws IOException, ParseException {
        String status = readLine(in, rawHeaders);
        if (status == null) {
            throw new ParseException("No status line", 0);
        }
        line = new HttpStatusLine(status);
        while (true) {
            String field = readLine(in, rawHeaders);
            if (field == null) {
                throw new ParseException("Header block cut short", 0);
            }
            if (field.isEmpty()) {
                break;
            }
            int colon = field.indexOf(':');
            if (colon <= 0) {
                throw new ParseException("Bad header field: " + field, 0);
            }
            headers.addHeader(field.substring(0, colon).trim(), field.substring(colon + 1).trim());
        }
        headersParsed = true;
        try {
            info.contentLength = ContentLengthParser.parse(headers);
            info.expectedLength = isChunked() ? Long.MAX_VALUE : info.contentLength;
        } catch (AgentNotFoundException e) {
            info.contentLength = 0;
            info.expectedLength = Long.MAX_VALUE;
        }
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("Parsed response " + line + " for " + (request == null ? null : request.line));
        }
        if (listener != null) {
            listener.onHeaders(this);
        }
    }

    /** One line without its CRLF (or LF), or null when the stream ends first. */
    private static String readLine(InputStream in, OutputStream raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (raw != null) {
                raw.write(b);
            }
            if (b == '\n') {
                String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            bytes.write(b);
        }
        return null;
    }
}
