/*
 * Stand-in for the department's tip server, which can't be had here: plain JDK, in memory.
 * Run it as `java stubs/tipserver/TipServer.java 8080`; the tests start it in-process.
 * GET /tip?id=ID answers the thread as <tip id="ID"><message creator="NAME" date="MILLIS">text</message>...</tip>.
 * POST /tip takes the app's form (groupId, tipster, message, deviceId) and appends the message to
 * the thread of tipster, by tipster and dated now; a form that also carries creator is stored under
 * that creator instead, which is how the department replies.
 */
package tipserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TipServer {

    private final Map<String, List<String>> threads = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Tip server stand-in on port " + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tip", new TipServer()::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parse(query);
        String id = form.getOrDefault("id", "");
        if (exchange.getRequestMethod().equals("POST")) {
            id = form.getOrDefault("tipster", "");
            threads.computeIfAbsent(id, k -> new ArrayList<>()).add("<message creator=\""
                    + escape(form.getOrDefault("creator", id)) + "\" date=\"" + System.currentTimeMillis() + "\">"
                    + escape(form.getOrDefault("message", "")) + "</message>");
        }
        byte[] body = ("<tip id=\"" + escape(id) + "\">" + String.join("", threads.getOrDefault(id, List.of()))
                + "</tip>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> form = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
