/*
 * Stand-in for the hail score service at ScoreProviderFactory.API_URL, which can't be had here.
 * GET /score?lat=…&lng=… answers {"evidence": [...]} with the reports of reports.json in its folder
 * that lie within 50 km of the point, or {"error": "…"} when lat or lng is missing or not a number.
 * Other paths serve the files of its folder (the images that evidence names). It listens on
 * 127.0.0.1 port 80, as API_URL has no port; the hosts file beside it, given to the test JVM as
 * jdk.net.hosts.file, maps the URL's host there.
 */
package hailapi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HailApiServer {
    public static final File FOLDER = new File("stubs/hail-api");
    private static final double RADIUS_KM = 50;

    private final File folder;
    private final HttpServer server;

    /**
     * Serves the reports and files of the given folder, until stop.
     */
    public HailApiServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestURI().getPath().equals("/score")) {
                send(exchange, 200, new Gson().toJson(score(query(exchange.getRequestURI().getRawQuery())))
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, exchange.getRequestURI().getPath());
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        } catch (IOException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> score(Map<String, String> query) throws IOException {
        Map<String, Object> result = new HashMap<>();
        double lat, lng;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lng = Double.parseDouble(query.get("lng"));
        } catch (NullPointerException | NumberFormatException e) {
            lat = lng = Double.NaN;
        }
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            result.put("error", "lat and lng must be numbers");
            return result;
        }
        List<Map<String, Object>> reports = new Gson().fromJson(
                new String(Files.readAllBytes(new File(folder, "reports.json").toPath()), StandardCharsets.UTF_8),
                new TypeToken<List<Map<String, Object>>>() {}.getType());
        List<Map<String, Object>> evidence = new ArrayList<>();
        for (Map<String, Object> report : reports) {
            if (distanceKm(lat, lng, (Double) report.get("lat"), (Double) report.get("lng")) <= RADIUS_KM) {
                evidence.add(report);
            }
        }
        result.put("evidence", evidence);
        return result;
    }

    /** Great-circle distance */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
