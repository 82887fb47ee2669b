/*
 * Stand-in for the two outside servers the SDK talks to: the update server (config.json,
 * playback.jmp and media files, with ETag / If-None-Match) and the analytics collector
 * (SALMIAKKI_URL). Runs on the JDK's own HTTP server:
 *
 *     java stubs/StubServer.java PORT FOLDER
 *
 * GET /path serves FOLDER/path with an ETag taken from its content, 304 when If-None-Match
 * matches it, 404 when there is no such file. POST /api/v1/events reads the JSON batch, prints its
 * super properties and each event, and answers 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One handler on the root context routes every request: a POST to EVENTS goes to collect, which
 * parses the body with the small Parser and prints it to the given stream, any other GET goes to
 * serve, and everything else gets 404. A RuntimeException thrown while handling, for example from
 * a malformed batch, is printed and answered with 400, and the exchange is always closed.
 */
public class StubServer {
    /** The path analytics batches are posted to */
    public static final String EVENTS = "/api/v1/events";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), System.out);
        System.out.println("stub serving " + args[1] + " and collecting events on port " + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, File folder, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals(EVENTS)) {
                    collect(exchange, out);
                } else if (exchange.getRequestMethod().equals("GET")) {
                    serve(exchange, new File(folder, exchange.getRequestURI().getPath()));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (RuntimeException e) {
                out.println("stub: bad request " + e);
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void serve(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String etag;
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) sb.append(String.format("%02x", b & 0xff));
            etag = sb.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    static void collect(HttpExchange exchange, PrintStream out) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> batch = (Map<String, Object>) new Parser(text).value();
        List<Object> events = (List<Object>) batch.remove("events");
        out.println("stub: analytics batch of " + events.size() + " from " + batch);
        for (Object event : events) {
            out.println("stub:   event " + ((Map<String, Object>) event).get("event") + " " + event);
        }
        exchange.sendResponseHeaders(200, -1);
    }

    /** Reads one JSON value into Maps, Lists, Strings, Doubles, Booleans and nulls. */
    static class Parser {
        final String s;
        int i = 0;

        Parser(String s) {
            this.s = s;
        }

        char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (next() != '}') {
                    if (!map.isEmpty()) expect(',');
                    String key = string();
                    expect(':');
                    map.put(key, value());
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (next() != ']') {
                    if (!list.isEmpty()) expect(',');
                    list.add(value());
                }
                i++;
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] { "true", "false", "null" }) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            // Every JSON number comes back as a Double, so an integer such as 3 in a batch prints
            // as 3.0.
            return Double.valueOf(s.substring(start, i));
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }
}
