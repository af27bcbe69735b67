/*
 * Stand-in for the push API server, which can't be had here. An HTTP server on the loopback
 * address and a free port, written with the JDK alone, serving the calls that the library makes
 * from the passes, templates and registrations that it holds. A pass put again is a new version
 * that counts as changed from then on. Requests without the application's credentials get 401.
 */
package pushapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushApiServer {

    private final HttpServer server;
    private final String authorization;
    private final String proximityUUID;
    private final Map<String, String> passes = new HashMap<>();
    private final Map<String, Long> passMarks = new HashMap<>();
    private final Map<String, String> templates = new HashMap<>();
    private final Map<String, Set<String>> registrations = new HashMap<>();
    private long mark;

    /**
     * @param proximityUUID the beacon UUID of the application's region config, or null for none
     */
    public PushApiServer(String applicationKey, String applicationSecret, String proximityUUID) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((applicationKey + ":" + applicationSecret).getBytes(StandardCharsets.UTF_8));
        this.proximityUUID = proximityUUID;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A pass template with its style: boarding, coupon, ticket, generic or card. */
    public synchronized void putTemplate(String id, String passStyle) {
        templates.put(id, passStyle);
    }

    /** Stores a pass as JSON, or a new version of it. */
    public synchronized void putPass(String serial, String json) {
        passes.put(serial, json);
        passMarks.put(serial, ++mark);
    }

    /** The serials that a device has registered. */
    public synchronized Set<String> getRegistrations(String deviceId) {
        Set<String> serials = registrations.get(deviceId);
        return serials == null ? new HashSet<String>() : new HashSet<>(serials);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 200;
        String body = null;

        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (method.equals("GET") && path.length == 3 && path[1].equals("application") && path[2].equals("info")) {
            body = "{\"application\":{\"regionConfig\":{\"proximityUUID\":" + quote(proximityUUID) + "}}}";
        } else if (method.equals("GET") && path.length == 4 && path[1].equals("pass") && path[2].equals("forserial")) {
            body = passes.get(path[3]);
        } else if (method.equals("GET") && path.length == 3 && path[1].equals("passbook")) {
            body = templates.containsKey(path[2]) ? "{\"passbook\":{\"passStyle\":" + quote(templates.get(path[2])) + "}}" : null;
        } else if (path.length == 6 && path[1].equals("pass") && path[2].equals("registration") && path[4].equals("forserial")) {
            if (!registrations.containsKey(path[3])) {
                registrations.put(path[3], new HashSet<String>());
            }
            if (method.equals("POST") && passes.containsKey(path[5])) {
                registrations.get(path[3]).add(path[5]);
                body = "{}";
            } else if (method.equals("DELETE") && registrations.get(path[3]).remove(path[5])) {
                body = "{}";
            }
        } else if (method.equals("GET") && path.length == 4 && path[1].equals("pass") && path[2].equals("registration")) {
            body = updatedSerials(path[3], exchange.getRequestURI().getRawQuery());
            status = body.isEmpty() ? 204 : 200;
        }

        if (status == 200 && body == null) {
            status = 404;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The device's serials changed after the mark in passesUpdatedSince, all without one, and the
    // mark of the newest; empty when none changed.
    private String updatedSerials(String deviceId, String query) throws IOException {
        long since = 0;
        if (query != null && query.startsWith("passesUpdatedSince=")) {
            since = Long.parseLong(URLDecoder.decode(query.substring("passesUpdatedSince=".length()), "UTF-8"));
        }
        List<String> serials = new ArrayList<>();
        long lastUpdated = since;
        for (String serial : getRegistrations(deviceId)) {
            if (passMarks.get(serial) > since) {
                serials.add(quote(serial));
                lastUpdated = Math.max(lastUpdated, passMarks.get(serial));
            }
        }
        return serials.isEmpty() ? "" : "{\"serialNumbers\":" + serials + ",\"lastUpdated\":" + quote(String.valueOf(lastUpdated)) + "}";
    }

    private static String quote(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
