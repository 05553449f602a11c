// Part of the store and print server replacement (stubs/server): request and reply helpers over
// the JDK's com.sun.net.httpserver.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps one exchange. The constructor reads the method, the decoded query and the whole body up
 * front. A handler then reads json() or query, and one of send, sendBytes or error records the
 * status and reply. flush writes the headers and the body, then closes the exchange; an empty
 * reply is sent with no body. A JSON reply is serialized again at flush from the element last
 * sent, so changes made to it after send still reach the client. The static helpers read JSON
 * fields and fall back to a default.
 */
final class Http {
    static final Gson GSON = new Gson();

    final HttpExchange exchange;
    final String method;
    /** Path below the server part's prefix, without a leading "/". */
    final String path;
    final Map<String, String> query;
    final byte[] body;
    private int status = 200;
    private byte[] reply;
    private String contentType = "application/json; charset=utf-8";

    Http(HttpExchange exchange, String path) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = path;
        this.query = parseForm(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The JSON body, or the form fields (and query) as a JSON object of strings. */
    JsonObject json() {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            return JsonParser.parseString(text).getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : query.entrySet()) o.addProperty(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : parseForm(text).entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    Http send(int status, JsonElement json) {
        this.status = status;
        this.last = json;
        this.reply = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        return this;
    }

    private JsonElement last;

    /** The JSON object last given to send, or null. */
    JsonObject lastJson() {
        return last != null && last.isJsonObject() ? last.getAsJsonObject() : null;
    }

    Http send(JsonElement json) {
        return send(200, json);
    }

    Http sendBytes(int status, String contentType, byte[] bytes) {
        this.status = status;
        this.last = null;
        this.contentType = contentType;
        this.reply = bytes;
        return this;
    }

    Http error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return send(status, o);
    }

    void flush() throws IOException {
        byte[] bytes = last != null ? GSON.toJson(last).getBytes(StandardCharsets.UTF_8) : reply == null ? new byte[0] : reply;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    // ---- JSON field helpers: missing or null fields read as the given default ----

    static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    static int num(JsonObject o, String k, int def) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double dbl(JsonObject o, String k, double def) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : def;
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
