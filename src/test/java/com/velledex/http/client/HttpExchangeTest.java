package com.velledex.http.client;

import static org.junit.Assert.assertEquals;

import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpExchangeTest {

    @Test(timeout = 10000)
    public void aNoContentResponseOnAKeptAliveConnectionDoesNotWaitForABody() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread origin = new Thread(() -> {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    StringBuilder requestHead = new StringBuilder();
                    while (requestHead.indexOf("\r\n\r\n") < 0) {
                        requestHead.append((char) in.read());
                    }
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 204 No Content\r\nConnection: keep-alive\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    // keeps the connection open until the client closes it
                    while (in.read() != -1) {
                    }
                } catch (Exception ignored) {
                }
            });
            origin.start();
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            HttpRequest request = new HttpRequest("GET", "/generate_204", "HTTP/1.1");
            request.getHeaders().addHeader("Host", "127.0.0.1");

            ResponseModel response = HttpExchange.execute(request, socket);

            assertEquals(204, response.line.statusCode);
            assertEquals(0, response.getBody().remaining());
            origin.join(5000);
        }
    }
}
