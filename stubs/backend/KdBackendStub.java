// Stand-in for the KD backend (the maker's server, not to be had here): a small HTTP server on
// 127.0.0.1 that keeps every request posted to it and answers the endpoints the app calls.
// Sessions it does not know get 401. /api/native/order-estimate is computed from the posted body.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KdBackendStub implements AutoCloseable {
    public static final class Request {
        public final String path;
        public final String session;
        public final String body;
        public final int code;

        Request(String path, String session, String body, int code) {
            this.path = path;
            this.session = session;
            this.body = body;
            this.code = code;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public KdBackendStub(String... knownSessions) throws IOException {
        sessions.addAll(List.of(knownSessions));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String session = ex.getRequestHeaders().getFirst("X-Session-Token");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer = "{\"ok\":true}";
        if (session == null || !sessions.contains(session)) {
            code = 401;
            answer = "{\"ok\":false,\"error\":\"unauthorized\"}";
        } else if (path.equals("/api/native/order-estimate")) {
            answer = estimate(body);
        } else if (!Set.of("/api/push/client-status", "/api/push/device-token",
                "/api/location/update", "/api/location/activity").contains(path)) {
            code = 404;
        }
        requests.add(new Request(path, session, body, code));
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Base fare of the tariff, 40 rub a point, 10 rub a point door to door, plus the surge. */
    private static String estimate(String body) {
        try {
            JSONObject in = new JSONObject(body);
            int points = in.getJSONArray("addresses").length();
            int base = "express".equals(in.optString("tariff")) ? 120 : 90;
            int total = base + 40 * points + in.optInt("surge_rub", 0)
                    + (in.optBoolean("door_to_door") ? 10 * points : 0);
            return new JSONObject().put("ok", true).put("total", total).toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"bad_request\"}";
        }
    }

    /** The bodies posted to one path, in order. */
    public List<JSONObject> posted(String path) throws org.json.JSONException {
        List<JSONObject> out = new java.util.ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) out.add(new JSONObject(r.body));
        }
        return out;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
