package com.velledex.managementconsole;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpTransport;
import com.velledex.http.HttpTransportException;
import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;
import com.velledex.http.UrlConnectionHttpTransport;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/**
 * Calls the management console: each call is an HTTP POST of the body to the console address
 * followed by "/" and the method name, with the agent parameters as request headers. The answer
 * comes back as an AgentControlMessage.
 */
public class MmcClient {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(MmcClient.class.getSimpleName());

    private static final long TIMEOUT_MILLIS = 60 * 1000;

    /** Runs the agent tasks the console hands out. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Calls method at address. When readResponse is false, an answer other than 200 is an
     * IOException carrying the answer's text.
     */
    public AgentControlMessage call(String method, String address, Map<String, String> params, byte[] body,
            boolean readResponse) throws IOException, TimeoutException {
        URL url = new URL(address.endsWith("/") ? address + method : address + "/" + method);
        HttpTransport transport = new UrlConnectionHttpTransport();
        ResponseModel response;
        try {
            transport.connect(url.getProtocol(), url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(),
                    url.getPath(), null);
            HttpRequest request = new HttpRequest("POST", url.getFile(), "HTTP/1.1");
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    request.getHeaders().addHeader(param.getKey(), param.getValue());
                }
            }
            request.setBody(body);
            response = transport.execute(request, TIMEOUT_MILLIS, 0, body == null ? 0 : body.length, null);
        } catch (HttpTransportException | ParseException e) {
            throw new IOException(method + ": " + e.getMessage(), e);
        }
        ByteBuffer bytes = response.getBody();
        byte[] content = new byte[bytes.remaining()];
        bytes.get(content);
        String text = new String(content, StandardCharsets.UTF_8);
        int status = response.line.statusCode;
        log.debug("{} answered {}", method, status);
        if (!readResponse && status != 200) {
            throw new IOException(method + " failed, HTTP " + status + ": " + text);
        }
        AgentControlMessage message = new AgentControlMessage();
        message.setResponseCode(String.valueOf(status));
        message.setContentText(text);
        // The body's type and length stand in for the console's own headers when it sends none.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("contentLength", String.valueOf(content.length));
        String type = response.getHeaders().getHeader(HttpHeaders.HeaderName.CONTENT_TYPE);
        if (type != null) {
            headers.put("contentType", type.split(";")[0].trim());
        }
        headers.putAll(response.getHeaders().toMap());
        message.readHeaders(headers);
        return message;
    }

    /** Posts body to method at the console address that settings hold. */
    public void post(String method, Map<String, String> params, byte[] body, boolean readResponse,
            SettingsStore settings, Logger logger) throws IOException, TimeoutException {
        logger.debug("post {}: {} bytes", method, body == null ? 0 : body.length);
        call(method, settings.getString(PreferenceKey.MMC_ADDRESS), params, body, readResponse);
    }

    public void postDirect(String method, Map<String, String> params, byte[] body, SettingsStore settings)
            throws IOException, TimeoutException {
        call(method, settings.getString(PreferenceKey.MMC_ADDRESS), params, body, false);
    }

    /** The first IPv4 address of an active interface other than loopback, or "" when none. */
    public static String getIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | RuntimeException e) {
            log.warn("getIpAddress: {}", e.toString());
        }
        return "";
    }
}
