/*
 * Stand-in for the relying-party server (not the real sign-in service): a small HTTP+JSON server on
 * 127.0.0.1 that serves every call of the app's IRelyingPartyComms, with its state in memory.
 *   java rpstub.RpServer <port>                                   serve
 *   java rpstub.RpServer <port> sponsor <loginId> [envId]        operator: new sponsored user, prints QR text and link
 *   java rpstub.RpServer <port> transaction <userId> <text...>   operator: out-of-band transaction for a user
 * Paths may carry a leading "/cid" (the RP URL it hands out is http://127.0.0.1:<port>/cid).
 */
package rpstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class RpServer {

    /** The one date form of server and client (Gson setDateFormat). */
    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);
    static final Gson GSON = new GsonBuilder().setDateFormat(DATE_PATTERN).disableHtmlEscaping().create();

    private RpServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        if (args.length == 1) {
            serve(port);
        } else if (args[1].equals("sponsor") && args.length >= 3) {
            JsonObject body = new JsonObject();
            body.addProperty("loginId", args[2]);
            if (args.length > 3) {
                body.addProperty("envId", args[3]);
            }
            JsonObject answer = operator(port, "sponsor", body);
            System.out.println("Code: " + answer.get("code").getAsString());
            System.out.println("QR:   " + answer.get("qr").getAsString());
            System.out.println("Link: " + answer.get("link").getAsString());
        } else if (args[1].equals("transaction") && args.length >= 4) {
            JsonObject body = new JsonObject();
            body.addProperty("userId", args[2]);
            body.addProperty("description", String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
            JsonObject answer = operator(port, "transaction", body);
            System.out.println("Transaction: " + answer.get("transactionId").getAsString()
                    + " href: " + answer.get("hrefId").getAsString());
        } else {
            System.err.println("usage: <port> | <port> sponsor <loginId> [envId] | <port> transaction <userId> <text>");
            System.exit(2);
        }
    }

    static void serve(int port) throws Exception {
        RelyingParty rp = new RelyingParty("http://127.0.0.1:" + port + "/cid");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(rp, exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("Relying-party stand-in listening on 127.0.0.1:" + port + ", RP URL " + rp.rpUrl);
    }

    private static void answer(RelyingParty rp, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        if (path.startsWith("cid/") || path.equals("cid")) {
            path = path.substring(3).replaceAll("^/+", "");
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        int status = 200;
        String out;
        try {
            JsonObject body = null;
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    body = JsonParser.parseString(text).getAsJsonObject();
                }
            } catch (RuntimeException e) {
                throw new RelyingParty.ApiError(400, RelyingParty.INVALID_REQUEST, "Malformed JSON body");
            }
            String[] segments = Arrays.stream(path.split("/")).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8))
                    .toArray(String[]::new);
            Object result;
            synchronized (rp) {
                result = rp.handle(exchange.getRequestMethod(), segments, query, body,
                        exchange.getRequestHeaders().getFirst("X-Session-Id"),
                        exchange.getRequestHeaders().getFirst("X-Cid-Profile"));
            }
            out = GSON.toJson(result);
        } catch (RelyingParty.ApiError e) {
            status = e.http;
            out = GSON.toJson(RelyingParty.map("code", e.code, "message", e.getMessage(),
                    "fidoResponseMsg", e.getMessage()));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Operator calls go to the running server over HTTP. */
    private static JsonObject operator(int port, String call, JsonObject body) throws Exception {
        URL url = URI.create("http://127.0.0.1:" + port + "/operator/" + call).toURL();
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = c.getResponseCode() == 200;
        try (InputStream in = ok ? c.getInputStream() : c.getErrorStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (!ok) {
                System.err.println("Error " + answer.get("code") + ": " + answer.get("message").getAsString());
                System.exit(1);
            }
            return answer;
        }
    }
}
