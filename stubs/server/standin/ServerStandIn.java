// Stand-in for the servers the app talks to, which can't be reached here: the market's site
// (service_url, http://localhost:8080), the national bus open API (openapi.tago.go.kr, reached
// through the JVM's http proxy setting) and the store's details page (play.google.com, reached
// through an https URL handler). One in-process com.sun.net.httpserver program on localhost:8080;
// each answer is worked out from the request and the data files beside this one.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public final class ServerStandIn {
    public static final int PORT = 8080;
    static final String STORE_HOST = "play.google.com";
    /** Minutes a bus takes from one stop to the next. */
    static final int MINUTES_PER_STOP = 2;

    /** The site's and the bus API's clock; tests may move it. */
    public static volatile Clock clock = Clock.system(ZoneId.of("Asia/Seoul"));
    /** The site's setting: whether it takes push registrations. */
    public static volatile boolean takesRegistrations = true;

    /** Devices by reg_id: email, phone, mac, site, push, user_id. */
    private static final Map<String, Map<String, String>> devices = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    /** Uploads by attachment id: post_ID, post_type and the name the file is served under. */
    private static final Map<String, Map<String, String>> attachments = new HashMap<>();
    private static final Map<String, Attendance> attendance = new HashMap<>();
    private static final Set<String> eventTakes = new HashSet<>();
    private static final Properties store = new Properties();
    private static int lastAttachmentId;
    private static HttpServer server;

    private ServerStandIn() {
    }

    /** Starts the server once and points the JVM's http proxy and https store host at it. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        store.load(resource("store.properties"));
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/gcm/register_precheck.php", ex -> json(ex, "{\"result\":\""
                + (takesRegistrations ? "reg_act_ok" : "reg_act_no") + "\"}"));
        server.createContext("/gcm/register.php", ServerStandIn::register);
        server.createContext("/gcm/push_update.php", ServerStandIn::pushUpdate);
        server.createContext("/gcm/user_ref.php", ServerStandIn::userRef);
        server.createContext("/files/", ServerStandIn::serveFile);
        server.createContext("/upload/upload.php", ServerStandIn::upload);
        server.createContext("/wp-content/plugins/pibs-network/attendance/rfcheck_mobile_ok.php", ServerStandIn::attendance);
        server.createContext("/shop/store_location.php", ServerStandIn::storeLocation);
        server.createContext("/shop/event_location.php", ServerStandIn::eventLocation);
        server.createContext("/shop/event_update.php", ServerStandIn::eventUpdate);
        server.createContext("/openapi/service/", ServerStandIn::busApi);
        server.createContext("/store/apps/details", ServerStandIn::storeDetails);
        server.start();

        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new StoreHandler() : null);
        } catch (Error alreadySet) {
            // a JVM takes one factory; an earlier start set it
        }
    }

    /** The device registered under reg_id, or null. */
    public static synchronized Map<String, String> device(String regId) {
        Map<String, String> device = devices.get(regId);
        return device == null ? null : new HashMap<>(device);
    }

    /** Puts a file the site serves under /files/name. */
    public static synchronized void putFile(String name, byte[] content) {
        files.put(name, content);
    }

    /** The file the site holds under /files/name, or null. */
    public static synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** The upload stored under an attachment id (post_ID, post_type, file), or null. */
    public static synchronized Map<String, String> attachment(String id) {
        return attachments.get(id);
    }

    /** Whether user_id has taken event_id. */
    public static synchronized boolean tookEvent(String userId, String eventId) {
        return eventTakes.contains(userId + "#" + eventId);
    }

    /** Sets the version the store publishes for a package. */
    public static synchronized void publish(String packageName, String version) {
        store.setProperty(packageName, version);
    }

    // ---- the site ----

    private static void register(HttpExchange ex) throws IOException {
        updateDevice(ex, true, (form, device) -> {
            for (String field : new String[] {"email", "phone", "mac", "site"}) {
                device.put(field, form.getOrDefault(field, ""));
            }
            device.put("push", "1");
        });
    }

    private static void pushUpdate(HttpExchange ex) throws IOException {
        updateDevice(ex, false, (form, device) -> device.put("push", form.getOrDefault("push", "")));
    }

    private static void userRef(HttpExchange ex) throws IOException {
        updateDevice(ex, true, (form, device) -> device.put("user_id", form.getOrDefault("user_id", "")));
    }

    /** Changes the device the form's reg_id names (a new one when it may be added); fail for none. */
    private static void updateDevice(HttpExchange ex, boolean mayAdd,
            BiConsumer<Map<String, String>, Map<String, String>> change) throws IOException {
        Map<String, String> form = form(ex);
        String regId = form.getOrDefault("reg_id", "");
        boolean done;
        synchronized (ServerStandIn.class) {
            Map<String, String> device = regId.isEmpty() ? null
                    : mayAdd ? devices.computeIfAbsent(regId, k -> new HashMap<>()) : devices.get(regId);
            done = device != null;
            if (done) {
                change.accept(form, device);
            }
        }
        json(ex, done ? "{\"result\":\"ok\"}" : "{\"result\":\"fail\"}");
    }

    /** An uploaded file, else one of the site's own, from the files folder beside this one. */
    private static void serveFile(HttpExchange ex) throws IOException {
        String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8");
        byte[] content = file(name);
        if (content == null) {
            try (InputStream own = ServerStandIn.class.getResourceAsStream("files/" + name)) {
                content = own == null ? null : own.readAllBytes();
            }
        }
        if (content == null) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 200, URLConnection.guessContentTypeFromName(ex.getRequestURI().getPath()), content);
        }
    }

    /** Reads the multipart form an upload sends (post_ID, post_type, the file in "filename"). */
    private static void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        if (at >= 0) {
            parseMultipart(body(ex), type.substring(at + "boundary=".length()), parts, fileNames);
        }
        byte[] content = parts.get("filename");
        if (content == null || fileNames.get("filename") == null || content.length == 0) {
            json(ex, "{\"SUCCESS\":0,\"do_script\":0}");
            return;
        }
        String id;
        synchronized (ServerStandIn.class) {
            id = String.valueOf(++lastAttachmentId);
            String name = id + "_" + fileNames.get("filename");
            files.put(name, content);
            attachments.put(id, Map.of("post_ID", text(parts.get("post_ID")), "post_type", text(parts.get("post_type")),
                    "file", name));
        }
        json(ex, "{\"SUCCESS\":1,\"do_script\":1,\"attachmentId\":\"" + id + "\"}");
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8);
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headerStart = start + delimiter.length() + 2;
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            int next = text.indexOf("\r\n" + delimiter, headerEnd + 4);
            if (headerEnd < 0 || next < 0) {
                return;
            }
            String headers = text.substring(headerStart, headerEnd);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, text.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                fileNames.put(name, attribute(headers, "filename"));
            }
            start = next + 2;
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }

    /** A card's record of the day: how many checks counted, and when it was last checked. */
    private static final class Attendance {
        LocalDate day;
        int checks;
        long lastMillis;
    }

    private static void attendance(HttpExchange ex) throws IOException {
        String number = form(ex).getOrDefault("numbert", "");
        String name = table("roster.csv", ",").stream().filter(r -> r[0].equals(number))
                .map(r -> r[1]).findFirst().orElse(null);
        String answer;
        synchronized (ServerStandIn.class) {
            long now = clock.millis();
            LocalDate today = LocalDate.now(clock);
            Attendance record = attendance.computeIfAbsent(number, k -> new Attendance());
            if (name == null) {
                answer = "checkUnknown";
            } else if (record.day != null && now - record.lastMillis < 60_000) {
                answer = "checkWait";
            } else {
                if (!today.equals(record.day)) {
                    record.day = today;
                    record.checks = 0;
                }
                record.checks++;
                record.lastMillis = now;
                answer = record.checks == 1 ? "OK@" + name : record.checks == 2 ? "OUTOK@" + name : "REOK";
            }
        }
        reply(ex, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void storeLocation(HttpExchange ex) throws IOException {
        String postId = query(ex).get("postId");
        List<Map<String, String>> items = new ArrayList<>();
        for (String[] shop : table("shops.csv", "\\|")) {
            if (shop[0].equals(postId)) {
                items.add(item("shopTitle", shop[1], "shopAddress", shop[2], "shopItem", shop[3], "shopTel", shop[4],
                        "shopLat", shop[5], "shopLng", shop[6]));
            }
        }
        xml(ex, items);
    }

    private static void eventLocation(HttpExchange ex) throws IOException {
        String eventId = query(ex).get("eventId");
        List<Map<String, String>> items = new ArrayList<>();
        for (String[] event : table("events.csv", "\\|")) {
            if (event[0].equals(eventId)) {
                items.add(item("eventTitle", event[1], "eventContent", event[2], "eventStartDate", event[3],
                        "eventEndDate", event[4], "eventImg", event[5]));
            }
        }
        xml(ex, items);
    }

    private static void eventUpdate(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        boolean first;
        synchronized (ServerStandIn.class) {
            first = eventTakes.add(form.get("user_id") + "#" + form.get("event_id"));
        }
        json(ex, first ? "{\"result\":\"ok\"}" : "{\"result\":\"already\"}");
    }

    // ---- the bus open API ----

    private static void busApi(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex);
        Map<String, String[]> stations = new LinkedHashMap<>();
        for (String[] station : table("stations.csv", ",")) {
            stations.put(station[0], station);
        }
        List<String[]> routes = table("routes.csv", ",");
        List<Map<String, String>> items = new ArrayList<>();
        if (path.endsWith("/BusSttnInfoInqireService/getCrdntPrxmtSttnList")) {
            double lat = Double.parseDouble(query.get("gpsLati"));
            double lng = Double.parseDouble(query.get("gpsLong"));
            stations.values().stream()
                    .filter(s -> metres(lat, lng, s) <= 500)
                    .sorted(Comparator.comparingDouble(s -> metres(lat, lng, s)))
                    .forEach(s -> items.add(item("gpslati", s[2], "gpslong", s[3], "nodeid", s[0], "nodenm", s[1])));
        } else if (path.endsWith("/ArvlInfoInqireService/getSttnAcctoArvlPrearngeInfoList")) {
            String nodeId = query.get("nodeId");
            int nowSeconds = LocalTime.now(clock).toSecondOfDay();
            for (String[] route : routes) {
                List<String> stops = List.of(route[6].split(" "));
                int stop = stops.indexOf(nodeId);
                if (stop < 0) {
                    continue;
                }
                // the first bus that reaches the stop from now on; none after the last bus
                for (int depart = minutes(route[3]); depart <= minutes(route[4]); depart += Integer.parseInt(route[5])) {
                    int arrive = (depart + stop * MINUTES_PER_STOP) * 60;
                    if (arrive >= nowSeconds) {
                        int travelled = Math.max(0, (nowSeconds - depart * 60) / (MINUTES_PER_STOP * 60));
                        items.add(item("arrprevstationcnt", String.valueOf(stop - travelled),
                                "arrtime", String.valueOf(arrive - nowSeconds), "nodeid", nodeId,
                                "nodenm", stations.get(nodeId)[1], "routeid", route[0], "routeno", route[1],
                                "routetp", route[2]));
                        break;
                    }
                }
            }
            items.sort(Comparator.comparingInt(i -> Integer.parseInt(i.get("arrtime"))));
        } else if (path.endsWith("/BusRouteInfoInqireService/getRouteInfoIem")) {
            for (String[] route : routes) {
                if (route[0].equals(query.get("routeId"))) {
                    String[] stops = route[6].split(" ");
                    items.add(item("endnodenm", stations.get(stops[stops.length - 1])[1], "endvehicletime", route[4],
                            "intervaltime", route[5], "routeid", route[0], "routeno", route[1], "routetp", route[2],
                            "startnodenm", stations.get(stops[0])[1], "startvehicletime", route[3]));
                }
            }
        } else {
            reply(ex, 404, "text/plain", "no such operation".getBytes(StandardCharsets.UTF_8));
            return;
        }
        xml(ex, items);
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
    }

    private static double metres(double lat, double lng, String[] station) {
        double lat2 = Math.toRadians(Double.parseDouble(station[2]));
        double dLat = lat2 - Math.toRadians(lat);
        double dLng = Math.toRadians(Double.parseDouble(station[3]) - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- the store ----

    private static void storeDetails(HttpExchange ex) throws IOException {
        String version;
        synchronized (ServerStandIn.class) {
            version = store.getProperty(String.valueOf(query(ex).get("id")));
        }
        if (version == null) {
            reply(ex, 404, "text/html", "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 200, "text/html; charset=UTF-8", ("<html><body><div class=\"content\">About this app</div><div class=\"content\" itemprop=\"softwareVersion\">"
                    + version + "</div></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends the store's host to this server; no other https host is reachable here. */
    private static final class StoreHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!STORE_HOST.equals(url.getHost())) {
                throw new IOException("no route to " + url.getHost());
            }
            return new URL("http", "localhost", PORT, url.getFile()).openConnection();
        }
    }

    // ---- plumbing ----

    private static Map<String, String> item(String... fieldsAndValues) {
        Map<String, String> item = new LinkedHashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            item.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return item;
    }

    /** Writes the open API's XML; an empty field is left out, as the parser keeps no empty text. */
    private static void xml(HttpExchange ex, List<Map<String, String>> items) throws IOException {
        // The response carries only the body's items: the public open API also sends a header with
        // a result code and message, and numOfRows, pageNo and totalCount inside the body, none of
        // which appear here.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><body><items>");
        for (Map<String, String> item : items) {
            xml.append("<item>");
            item.forEach((field, value) -> {
                if (!value.isEmpty()) {
                    xml.append('<').append(field).append('>').append(escape(value)).append("</").append(field).append('>');
                }
            });
            xml.append("</item>");
        }
        xml.append("</items></body></response>");
        reply(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<String[]> table(String name, String separator) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (Scanner lines = new Scanner(resource(name), "UTF-8")) {
            while (lines.hasNextLine()) {
                String line = lines.nextLine();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split(separator, -1));
                }
            }
        }
        return rows;
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = ServerStandIn.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no data file " + name);
        }
        return in;
    }

    private static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return decode(new String(body(ex), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
