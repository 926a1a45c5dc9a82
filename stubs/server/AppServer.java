/*
 * Each request's query fields and form-body fields are merged, with body values winning, and the
 * number field picks the user entry. An unknown path, or an unknown user on the settings or
 * kill-signal path, gets 404 with an empty object. The other paths reply 200 with a status of 1 or
 * 0.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app's server, which can't be had: a small HTTP server for this machine, on the
 * host and port of the app's base_url setting. It knows the users in stubs/server/users.json,
 * issues a new OTP at each login and checks it on verify, keeps the signals that known users send,
 * answers the settings and kill-signal calls from each user's entry, and prints each request it
 * handles. The paths and fields are those of the app's com.pelnoNex.net.ApiInterface.
 */
public class AppServer implements HttpHandler {
    private static final String USERS = "stubs/server/users.json";

    /** The signals it was sent, in order: the fields of each. */
    public final List<Map<String, String>> signals = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final HttpServer server;
    private final JsonObject users;
    private final Map<String, String> otps = new HashMap<>();
    private final Random random = new Random();

    public AppServer(String baseUrl) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(USERS), StandardCharsets.UTF_8)) {
            users = new JsonParser().parse(reader).getAsJsonObject();
        }
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this);
        server.start();
        System.out.println("server: listening on " + baseUrl + " for " + users.keySet());
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
        try (InputStream body = exchange.getRequestBody()) {
            fields.putAll(parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
        }
        String number = fields.get("number");
        JsonObject user = number != null && users.has(number) ? users.getAsJsonObject(number) : null;
        JsonObject answer = new JsonObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/userLogin":
                if (user == null) {
                    answer.addProperty("status", "0");
                } else {
                    String otp = String.format("%04d", random.nextInt(10000));
                    otps.put(number, otp);
                    answer.addProperty("status", "1");
                    answer.addProperty("otp", otp);
                }
                break;
            case "/verifyOTP":
                if (user != null && otps.containsKey(number) && otps.get(number).equals(fields.get("otp"))) {
                    otps.remove(number);
                    answer.addProperty("status", "1");
                    answer.addProperty("message", "OTP verified");
                    answer.add("data", user.get("data"));
                } else {
                    answer.addProperty("status", "0");
                    answer.addProperty("message", "Invalid OTP");
                }
                break;
            case "/signal":
                if (user != null) {
                    signals.add(fields);
                    answer.addProperty("status", "1");
                } else {
                    answer.addProperty("status", "0");
                }
                break;
            case "/getSettings":
                answer = user == null ? null : user.getAsJsonObject("settings");
                break;
            case "/getKillSignal":
                answer = user == null ? null : user.getAsJsonObject("restriction");
                break;
            default:
                answer = null;
        }
        byte[] reply = answer == null ? "{}".getBytes(StandardCharsets.UTF_8) : answer.toString().getBytes(StandardCharsets.UTF_8);
        int code = answer == null ? 404 : 200;
        System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + fields + " -> " + code + " " + new String(reply, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
