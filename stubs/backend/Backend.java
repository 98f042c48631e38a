/*
 * Stand-in for the app's backend at Constant.domain, a server that can't be had here: a small
 * HTTP server on localhost. Run: Backend [port] (default 8093, as Constant.domain's default).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    private final HttpServer server;
    private final Set<String> restoredTokens = ConcurrentHashMap.newKeySet();

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/uploads/speedboostervpn", this::serverList);
        server.createContext("/api/singleapi/speedboostervpn", this::serverList);
        server.createContext("/subscriptions/restore", this::restore);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8093);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The server list of servers.json, "premium" for a purchase token restored here, else "demo". */
    private void serverList(HttpExchange exchange) throws IOException {
        String token = "";
        String query = exchange.getRequestURI().getQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("purchase_token=")) {
                token = pair.substring("purchase_token=".length());
            }
        }
        try {
            JSONObject list = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/servers.json")), StandardCharsets.UTF_8));
            answer(exchange, 200, list.put("file_type", restoredTokens.contains(token) ? "premium" : "demo"));
        } catch (JSONException e) {
            answer(exchange, 500, e.getMessage());
        }
    }

    /** Takes the purchased records (purchaseState 0) of {"data":[...]} and keeps the newest one's token. */
    private void restore(HttpExchange exchange) throws IOException {
        try {
            BufferedReader body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JSONArray data = new JSONObject(body.lines().collect(Collectors.joining("\n"))).getJSONArray("data");
            JSONObject newest = null;
            for (int i = 0; i < data.length(); i++) {
                // An entry is a purchase's JSON, as an object or as its text.
                JSONObject purchase = new JSONObject(data.get(i).toString());
                if (purchase.optInt("purchaseState", -1) == 0
                        && (newest == null || purchase.optLong("purchaseTime") > newest.optLong("purchaseTime"))) {
                    newest = purchase;
                }
            }
            JSONObject answer = new JSONObject().put("status", newest == null ? "failed" : "success");
            if (newest != null) {
                restoredTokens.add(newest.getString("purchaseToken"));
                answer.put("active_token", newest.getString("purchaseToken")).put("active_sku", newest.getString("productId"));
            }
            answer(exchange, 200, answer);
        } catch (JSONException e) {
            answer(exchange, 400, e.getMessage());
        }
    }

    private void answer(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
