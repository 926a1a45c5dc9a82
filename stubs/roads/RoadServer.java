package roads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the road geometry server, which can't be had: a small HTTP server for this machine,
 * on the host and port of the SDK's road_geometry_url setting (src/main/assets/draradex.properties).
 * It knows the road network in stubs/roads/roads.txt and answers "GET /tile?top=&left=&bottom=&right="
 * with the segments whose extent meets that box and the junctions they join, in the lines the SDK's
 * GeomStorageService reads: "n index id lat lon" for each junction, then "s startIndex endIndex
 * speed" for each segment. It prints each request it handles.
 */
public class RoadServer implements HttpHandler {
    public static final String ROADS = "stubs/roads/roads.txt";

    /** The boxes it was asked for, in order. */
    public final List<String> requests = new ArrayList<>();

    private final Map<String, double[]> junctions = new HashMap<>();
    private final List<String[]> segments = new ArrayList<>();
    private final HttpServer server;

    public RoadServer(String baseUrl) throws IOException {
        for (String line : Files.readAllLines(Paths.get(ROADS), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals("n")) {
                junctions.put(fields[1], new double[] {Double.parseDouble(fields[2]), Double.parseDouble(fields[3])});
            } else if (fields[0].equals("s")) {
                segments.add(fields);
            }
        }
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this);
        server.start();
        System.out.println("roads: listening on " + baseUrl + " with " + junctions.size() + " junctions, "
                + segments.size() + " segments");
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, Double> box = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                box.put(kv[0], kv.length > 1 ? Double.valueOf(kv[1]) : null);
            }
        }
        int status = 200;
        StringBuilder nodes = new StringBuilder();
        StringBuilder lines = new StringBuilder();
        if (!uri.getPath().equals("/tile") || box.get("top") == null || box.get("left") == null
                || box.get("bottom") == null || box.get("right") == null) {
            status = 404;
        } else {
            Map<String, Integer> index = new LinkedHashMap<>();
            for (String[] segment : segments) {
                double[] from = junctions.get(segment[1]);
                double[] to = junctions.get(segment[2]);
                if (Math.max(from[0], to[0]) >= box.get("bottom") && Math.min(from[0], to[0]) <= box.get("top")
                        && Math.max(from[1], to[1]) >= box.get("left") && Math.min(from[1], to[1]) <= box.get("right")) {
                    lines.append("s ").append(indexOf(index, segment[1], nodes)).append(' ')
                            .append(indexOf(index, segment[2], nodes)).append(' ').append(segment[3]).append('\n');
                }
            }
            requests.add(uri.getRawQuery());
        }
        byte[] body = nodes.append(lines).toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("roads: " + exchange.getRequestMethod() + " " + uri + " -> " + status + ", "
                + body.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The index of the junction in this tile, adding its line the first time. */
    private int indexOf(Map<String, Integer> index, String id, StringBuilder nodes) {
        Integer i = index.get(id);
        if (i == null) {
            i = index.size();
            index.put(id, i);
            double[] junction = junctions.get(id);
            nodes.append("n ").append(i).append(' ').append(id).append(' ').append(junction[0]).append(' ')
                    .append(junction[1]).append('\n');
        }
        return i;
    }
}
