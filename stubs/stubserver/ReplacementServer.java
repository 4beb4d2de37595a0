// Replacement for the app's events API and Google's reverse geocoding: one local HTTP server that
// keeps events in memory (seeded from events.csv) and geocodes against places.csv.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class ReplacementServer {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double GEOCODE_MAX_KM = 1.0;

    private record Event(double lat, double lng, int type) {
    }

    private record Place(String street, String city, String country, double lat, double lng) {
    }

    private final List<Event> events = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();
    private String lastEventsRequest;
    private final HttpServer server;
    private final ExecutorService executor;

    private ReplacementServer(int port) throws IOException {
        for (String[] row : readCsv("events.csv")) {
            events.add(new Event(Double.parseDouble(row[0]), Double.parseDouble(row[1]),
                    Integer.parseInt(row[2])));
        }
        for (String[] row : readCsv("places.csv")) {
            places.add(new Place(row[0], row[1], row[2], Double.parseDouble(row[3]),
                    Double.parseDouble(row[4])));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer replacement = new ReplacementServer(port);
        replacement.server.start();
        return replacement;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String eventsUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public String geocodeUrl() {
        return "http://127.0.0.1:" + getPort() + "/maps/api/geocode/json";
    }

    /** The form bodies of the reports received, in order. */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    /** The body of the last POST /, or null. */
    public synchronized String lastEventsRequest() {
        return lastEventsRequest;
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer replacement = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("events:  " + replacement.eventsUrl());
        System.out.println("geocode: " + replacement.geocodeUrl());
    }

    private static List<String[]> readCsv(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ReplacementServer.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            in.readLine(); // header
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) {
                    rows.add(line.split(",", -1));
                }
            }
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // "//add/" parses as a URI with authority "add", so the path is taken from the raw text.
            URI uri = exchange.getRequestURI();
            String path = (uri.getScheme() == null ? uri.toString() : uri.getRawPath()).split("\\?", 2)[0];
            String method = exchange.getRequestMethod();
            if ((path.equals("//add/") || path.equals("/add/")) && method.equals("POST")) {
                report(exchange);
            } else if (path.endsWith("/geocode/json") && method.equals("GET")) {
                geocode(exchange, uri.getRawQuery());
            } else if (path.equals("/") && method.equals("POST")) {
                events(exchange);
            } else {
                send(exchange, 404, "{\"Result\":\"Not found\"}");
            }
        }
    }

    private void events(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        synchronized (this) {
            lastEventsRequest = body;
        }
        double lat;
        double lng;
        Map<Integer, Double> radiusByType = new HashMap<>();
        try {
            JSONObject request = (JSONObject) new JSONParser().parse(body);
            lat = ((Number) request.get("Lat")).doubleValue();
            lng = ((Number) request.get("Lng")).doubleValue();
            for (Object item : (JSONArray) request.get("Radius")) {
                JSONObject radius = (JSONObject) item;
                radiusByType.put(((Number) radius.get("IdTyp")).intValue(),
                        ((Number) radius.get("Radius")).doubleValue());
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"Result\":\"Bad request\"}");
            return;
        }
        List<Object> found = new ArrayList<>();
        synchronized (this) {
            for (Event event : events) {
                Double radius = radiusByType.get(event.type());
                if (radius != null && distanceKm(lat, lng, event.lat(), event.lng()) <= radius) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("Lat", event.lat());
                    item.put("Lng", event.lng());
                    item.put("IdTyp", event.type());
                    found.add(item);
                }
            }
        }
        send(exchange, 200, JSONObject.toJSONString(Map.of("Zoznam", found)));
    }

    private void report(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        synchronized (this) {
            reports.add(body);
        }
        Map<String, String> form = parseForm(body);
        Event event;
        try {
            event = new Event(Double.parseDouble(form.get("Lat")), Double.parseDouble(form.get("Lng")),
                    Integer.parseInt(form.get("IdTyp")));
        } catch (RuntimeException e) {
            event = null;
        }
        if (event == null || !(Math.abs(event.lat()) <= 90 && Math.abs(event.lng()) <= 180)) {
            send(exchange, 400, "{\"Result\":\"Bad request\"}");
            return;
        }
        synchronized (this) {
            events.add(event);
        }
        send(exchange, 200, "{\"Result\":\"OK\"}");
    }

    /**
     * Only latlng is read: key, language and result_type are ignored, and country names are always
     * English; Google's service checks the key and answers in the language asked for.
     */
    private void geocode(HttpExchange exchange, String query) throws IOException {
        String[] latlng = parseForm(query).getOrDefault("latlng", "").split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(latlng[0]);
            lng = Double.parseDouble(latlng[1]);
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"results\":[],\"status\":\"INVALID_REQUEST\"}");
            return;
        }
        Place nearest = null;
        // Only a place within 1 km can match, and beyond that the answer is ZERO_RESULTS; Google's
        // service does not stop at such a distance.
        double nearestKm = GEOCODE_MAX_KM;
        for (Place place : places) {
            double km = distanceKm(lat, lng, place.lat(), place.lng());
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        if (nearest == null) {
            send(exchange, 200, "{\"results\":[],\"status\":\"ZERO_RESULTS\"}");
            return;
        }
        String countryName = new Locale("", nearest.country()).getDisplayCountry(Locale.ENGLISH);
        List<Object> components = List.of(
                component(nearest.street(), nearest.street(), "route"),
                component(nearest.city(), nearest.city(), "locality", "political"),
                component(countryName, nearest.country(), "country", "political"));
        Map<String, Object> response = new LinkedHashMap<>();
        // Each result carries only a route, a locality and a country in address_components;
        // Google's results also carry formatted_address, geometry, place_id and types, and there
        // can be several of them.
        response.put("results", List.of(Map.of("address_components", components)));
        response.put("status", "OK");
        send(exchange, 200, JSONObject.toJSONString(response));
    }

    private static Map<String, Object> component(String longName, String shortName, String... types) {
        Map<String, Object> component = new LinkedHashMap<>();
        component.put("long_name", longName);
        component.put("short_name", shortName);
        component.put("types", List.of(types));
        return component;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8).trim(),
                            URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8).trim());
                }
            }
        }
        return form;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(Math.min(1, a)));
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
