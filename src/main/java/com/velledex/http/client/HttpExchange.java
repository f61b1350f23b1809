package com.velledex.http.client;

import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;
import com.velledex.http.message.ResponseInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** One request and its response over a connected socket, which is closed after. */
public final class HttpExchange {

    private HttpExchange() {
    }

    /**
     * Sends the request and reads the response whole: none for a HEAD request or a 1xx, 204 or
     * 304 status, a body of Content-Length bytes, a chunked body (stored de-chunked), or else one
     * that ends with the connection.
     */
    public static ResponseModel execute(HttpRequest request, Socket socket) throws IOException, ParseException {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request.getHeaderBlock(false).getBytes(StandardCharsets.ISO_8859_1));
            if (request.getBody() != null) {
                out.write(request.getBody());
            }
            out.flush();

            InputStream in = new BufferedInputStream(socket.getInputStream());
            ResponseModel response = new ResponseModel(request, 0, null);
            ResponseInfo info = new ResponseInfo();
            response.parse(in, info, null, null, null);
            byte[] body;
            int status = response.line.statusCode;
            if ("HEAD".equalsIgnoreCase(request.getMethod()) || status / 100 == 1 || status == 204 || status == 304) {
                body = new byte[0];
            } else if (response.isChunked()) {
                body = readChunked(in);
            } else if (info.expectedLength != Long.MAX_VALUE) {
                body = readFully(in, info.contentLength);
            } else {
                body = readFully(in, Integer.MAX_VALUE);
            }
            response.readBody(new ByteArrayInputStream(body));
            return response;
        } finally {
            socket.close();
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while (out.size() < length && (n = in.read(chunk, 0, Math.min(chunk.length, length - out.size()))) != -1) {
            out.write(chunk, 0, n);
        }
        if (length != Integer.MAX_VALUE && out.size() < length) {
            throw new IOException("Body cut short: " + out.size() + " of " + length);
        }
        return out.toByteArray();
    }

    private static byte[] readChunked(InputStream in) throws IOException, ParseException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            int size;
            try {
                int extension = sizeLine.indexOf(';');
                size = Integer.parseInt((extension < 0 ? sizeLine : sizeLine.substring(0, extension)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new ParseException("Bad chunk size: " + sizeLine, 0);
            }
            if (size == 0) {
                // Trailer fields up to the empty line.
                while (!readLine(in).isEmpty()) {
                }
                return out.toByteArray();
            }
            out.write(readFully(in, size));
            readLine(in);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("Chunked body cut short");
            }
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }
}
