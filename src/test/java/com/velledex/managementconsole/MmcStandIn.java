package com.velledex.managementconsole;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test stand-in for the management console on 127.0.0.1: registration gets a GUID and OID,
 * getAgentMessage hands taskListJson (or agentError when set), approveDetailedStats approves,
 * checkClientEnabled answers clientEnabled, licence calls are refused, a ".yml" path gives yaml,
 * every other post is taken. Each request is recorded.
 */
public final class MmcStandIn {

    /** One request as received. */
    public static final class Call {
        public final String method;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Call(String method, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<Call>();
    public volatile String taskListJson = "[]";
    /** Whether bootstrapCheckin confirms the registration with its "updated" header. */
    public volatile boolean checkinUpdated = true;
    /** When set, getAgentMessage answers with this error instead of tasks. */
    public volatile String agentError;
    /** Whether checkClientEnabled lets a client the console disabled run again. */
    public volatile boolean clientEnabled = true;
    /** Served for any path ending in ".yml". */
    public volatile String yaml = "";
    /** When set, postProblemReport is answered once this opens (5 s at most). */
    public volatile CountDownLatch holdReports;
    /** Whether a postProblemReport has been answered. */
    public volatile boolean reportAnswered;
    private final HttpServer server;

    public MmcStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mmc/", this::answer);
        server.start();
    }

    /** The MMC_ADDRESS setting that points at this server. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mmc";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/mmc/".length());
        calls.add(new Call(method, exchange.getRequestHeaders(), readAll(exchange.getRequestBody())));
        String body = "";
        int status = 200;
        if (method.endsWith(".yml")) {
            body = yaml;
        } else if (method.equals("bootstrapCheckin")) {
            exchange.getResponseHeaders().add("agentGuid", "agent-guid-1");
            exchange.getResponseHeaders().add("agentOid", "42");
            if (checkinUpdated) {
                exchange.getResponseHeaders().add("updated", "true");
            }
        } else if (method.equals("checkClientEnabled")) {
            exchange.getResponseHeaders().add("updated", String.valueOf(clientEnabled));
        } else if (method.equals("getAgentMessage")) {
            exchange.getResponseHeaders().add("contentType", "application/json");
            body = agentError != null ? "{\"error\":\"" + agentError + "\"}"
                    : "{\"agentConfig\":{\"agentOid\":42},\"agentTaskList\":" + taskListJson + "}";
        } else if (method.equals("approveDetailedStats")) {
            exchange.getResponseHeaders().add("updated", "true");
        } else if (method.equals("postProblemReport") && holdReports != null) {
            try {
                holdReports.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else if (method.toLowerCase().contains("licen")) { // every licence call is refused
            status = 403;
            body = "licence refused";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        reportAnswered |= method.equals("postProblemReport");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
