/*
 * Stand-in for the gateway's backend server. A JDK HTTP server on 127.0.0.1 that takes the app's JSON POSTs to
 * /status, /register, /token, /ping and /logs, keeps each body in memory, prints one line a request and answers
 * with the count it holds for that endpoint; a body without user_id or the endpoint's own fields gets 400.
 * GET /<endpoint> returns what it holds. Run: java stubs/server/Backend.java <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    static final Map<String, String[]> REQUIRED = Map.of(
            "status", new String[]{"user_id", "msg_id", "status"},
            "register", new String[]{"user_id", "msg_id", "mobile"},
            "token", new String[]{"user_id", "token"},
            "ping", new String[]{"user_id"},
            "logs", new String[]{"user_id", "lines"});
    static final Map<String, List<String>> KEPT = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (String endpoint : REQUIRED.keySet()) {
            KEPT.put(endpoint, new ArrayList<>());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
    }

    // Requests are handled one at a time on the server's thread, so the lists need no lock.
    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> kept = KEPT.get(endpoint);
        int code;
        String answer;
        if (kept == null) {
            code = 404;
            answer = "{\"error\":\"unknown endpoint\"}";
        } else if (exchange.getRequestMethod().equals("GET")) {
            code = 200;
            answer = "{\"count\":" + kept.size() + ",\"items\":[" + String.join(",", kept) + "]}";
        } else if (!exchange.getRequestMethod().equals("POST")) {
            code = 405;
            answer = "{\"error\":\"POST only\"}";
        } else {
            String missing = missingField(body, REQUIRED.get(endpoint));
            if (missing != null) {
                code = 400;
                answer = "{\"error\":\"missing " + missing + "\"}";
            } else {
                kept.add(body);
                code = 200;
                answer = "{\"ok\":true,\"count\":" + kept.size() + "}";
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + code + " " + answer + " "
                + (body.length() > 300 ? body.substring(0, 300) + "..." : body));
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    // The first required field that is absent, null or empty; "body" when the body is not a JSON object.
    static String missingField(String body, String[] required) {
        Object parsed;
        try {
            parsed = new Json(body).value();
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (!(parsed instanceof Map)) {
            return "body";
        }
        Map<?, ?> map = (Map<?, ?>) parsed;
        for (String field : required) {
            Object value = map.get(field);
            if (value == null || "".equals(value)) {
                return field;
            }
        }
        return null;
    }

    // Minimal JSON reader: objects become maps, arrays lists, strings strings, other literals text.
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new HashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == (object ? '}' : ']')) {
                    i++;
                } else {
                    do {
                        if (object) {
                            String key = (String) value();
                            skip();
                            if (s.charAt(i++) != ':') throw new IllegalArgumentException("':' expected at " + i);
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skip();
                    } while (s.charAt(i++) == ',');
                    if (s.charAt(i - 1) != (object ? '}' : ']')) throw new IllegalArgumentException("bad JSON at " + i);
                }
                return object ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) {
                            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String literal = s.substring(start, i);
            if (literal.equals("null")) return null;
            if (!literal.matches("true|false|-?[0-9.eE+-]+")) throw new IllegalArgumentException("bad literal " + literal);
            return literal;
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
