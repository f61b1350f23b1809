package com.velledex.proxy;

import com.velledex.common.data.account.Account;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.http.HttpHeaders;
import com.velledex.http.ResponseModel;
import com.velledex.proxy.ProxyContext.Settings.WriteMode;
import com.velledex.proxy.error.ProxyErrors.ErrorType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Writes the responses the proxy answers itself, whole, into the ProxyResponse for the client. */
public final class ResponseWriter {

    private ResponseWriter() {
    }

    /**
     * The status line, the model's header fields with its body's Content-Length, the options'
     * fields and the Connection that writeMode asks, then the body. A HEAD request gets no body, and
     * a 1xx, 204 or 304 response neither a body nor a length.
     */
    public static void write(Account account, ProxyResponse response, ResponseModel model, String method,
            AgentPreferences prefs, WriteMode writeMode, HttpHeaders options) {
        ByteBuffer body = model.getBody();
        int status = model.line.statusCode;
        boolean bodyless = status / 100 == 1 || status == 204 || status == 304;
        StringBuilder head = new StringBuilder(model.line.toString()).append("\r\n");
        for (String field : model.getHeaders().toString().split("\r\n")) {
            String name = field.substring(0, Math.max(0, field.indexOf(':'))).trim().toLowerCase(Locale.ROOT);
            if (!field.isEmpty() && !name.equals("content-length") && !name.equals("transfer-encoding")
                    && !name.equals("connection")) {
                head.append(field).append("\r\n");
            }
        }
        if (!bodyless) {
            head.append(HttpHeaders.HeaderName.CONTENT_LENGTH).append(": ").append(body.remaining()).append("\r\n");
        }
        if (options != null) {
            head.append(options);
        }
        head.append("Connection: ").append(writeMode == WriteMode.CLOSE ? "close" : "keep-alive").append("\r\n\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
        boolean withBody = !bodyless && !"HEAD".equalsIgnoreCase(method);
        response.contentLength = withBody ? body.remaining() : 0;
        ByteBuffer output = ByteBuffer.allocate(headBytes.length + (int) response.contentLength);
        output.put(headBytes);
        if (withBody) {
            output.put(body);
        }
        output.flip();
        response.output = output;
    }

    /** Writes a 404 whose plain-text body names the error. */
    public static void writeError(Account account, ProxyResponse response, ErrorType error, String method,
            ProxyContext context, AgentPreferences prefs) {
        ResponseModel model = new ResponseModel(null, 404, "Not Found");
        model.getHeaders().setHeader(HttpHeaders.HeaderName.CONTENT_TYPE, "text/plain; charset=utf-8");
        try {
            model.readBody(new ByteArrayInputStream(error.name().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        write(account, response, model, method, prefs, context.getSettings().writeMode, context.getWriterOptions());
    }
}
