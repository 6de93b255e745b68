// Part of the stand-in for the wallpaper sites' servers (see SiteServer): one request and its answer.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the whole HttpExchange when constructed. It keeps the Host header lowercased and without
 * its port, the raw path, the decoded query, url-encoded form fields (a later duplicate name
 * overwrites an earlier one) and cookies split on semicolons. param prefers the query over the
 * form. The send methods set the headers, then write the body and close the stream; an empty body
 * is announced with length -1.
 */
public final class Request {

    public final HttpExchange exchange;
    public final String method, host, path;
    public final Map<String, String> query = new LinkedHashMap<>();
    /** url-encoded form fields of a POST (empty for other bodies) */
    public final Map<String, String> form = new LinkedHashMap<>();
    public final Map<String, String> cookies = new LinkedHashMap<>();
    public final byte[] body;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String h = exchange.getRequestHeaders().getFirst("Host");
        host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
        path = exchange.getRequestURI().getRawPath();
        parse(exchange.getRequestURI().getRawQuery(), query);
        body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), form);
        }
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String c : header.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) {
                    cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
        }
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A query or form value, or def. */
    public String param(String name, String def) {
        String v = query.containsKey(name) ? query.get(name) : form.get(name);
        return v == null ? def : v;
    }

    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(param(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void setCookie(String name, String value) {
        setHeader("Set-Cookie", name + "=" + value + "; Path=/");
    }

    public void send(int code, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public void send(int code, String contentType, String text) throws IOException {
        send(code, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void html(String text) throws IOException {
        send(200, "text/html", text);
    }

    public void json(String text) throws IOException {
        send(200, "application/json", text);
    }

    public void redirect(String location) throws IOException {
        setHeader("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }
}
