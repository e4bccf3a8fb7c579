/*
 * FeedServer: a stand-in for the sm3 company's feed server (market prices, movies and cinemas, ticker,
 * ads, splash images), which cannot be had. It serves the feed protocol the app's FeedUpdater speaks
 * from the plain data files in data/, each answer computed from the request.
 *
 *     java stubs/server/FeedServer.java [port] [dataDir]      (defaults: 8765, stubs/server/data)
 *
 * Data: one UTF-8 tab-separated file per endpoint, named after it without extension (currency.tsv,
 * Mdbusinessonline.tsv, ...): first line the keys of the endpoint in protocol order (see KEYS), then one
 * row per line. A missing or header-only file answers []. Files are re-read on every request.
 * - "deleted" is an active flag: "1" live row, "0" deleted. time_log cells are fixed "yyyy,MM,dd,HH,mm,ss".
 * - A cell "now", "now+N<u>" or "now-N<u>" (u = d, h, m) is written out as that moment at answer time.
 * - logo and image cells name files in dataDir/files/, served under /files/; an image is answered as the
 *   URL of its resolver /feed/<endpoint>_image.php?id=..., whose text body is the real /files/ URL.
 * Also: version.php?type=version&version_no=&product_code= answers the product's row of version.tsv (its download
 * link only when that version is newer than the asked one); a POST of a business to user_submit.php is kept (while
 * the server runs) and answered OK, or Exist when the same business name came before.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {

    /** The feed endpoints (path after /feed/) and the keys of each answered object, in order. */
    static final Map<String, String> KEYS = Map.ofEntries(
            Map.entry("advertisement.php", "id,business_id,business_name,title,body,logo,deleted,time_log"),
            Map.entry("advertisement_image.php", "advertisement_id,txtUp,txtDown,image,priority,extension,deleted,time_log"),
            Map.entry("advertisement_page.php", "advertisement_id,page_id,start_date,end_date"),
            Map.entry("cinema.php", "ID,city,name,address,ph,callbtnonoff,deleted,time_log"),
            Map.entry("cinema_movie.php", "cinema,movie,showtimes,start_date,end_date,deleted"),
            Map.entry("city.php", "ID,name,deleted,time_log"),
            Map.entry("crawler.php", "ID,body,lifetime,type,start_date,end_date,deleted,time_log,status"),
            Map.entry("currency.php", "ID,name,short_code,logo,deleted,time_log,base_unit"),
            Map.entry("exrate.php", "source,currency,buy,sell,time,deleted,time_log"),
            Map.entry("fueltype.php", "ID,name,short_code,logo,deleted,time_log,base_unit"),
            Map.entry("fuelrate.php", "source,fueltype,sell,time,deleted,time_log"),
            Map.entry("goldmarket.php", "ID,name,short_code,deleted,time_log,currency_unit"),
            Map.entry("goldprice.php", "source,market,price,time,deleted,time_log"),
            Map.entry("international_exrate.php", "currency,rate,base_unit,time,src_short_code,src_desc"),
            Map.entry("source.php", "ID,name,deleted,time_log,short_code"),
            Map.entry("movie.php", "id,name,actors,description,dimension,image,mobile_deleted,deleted,extension,time_log"),
            Map.entry("splash_images.php", "id,img_title,image,time_start,time_end,time_log,deleted,extension,animated_extension"),
            Map.entry("Mdbusinessonline", "id,business_id,sub_cat_id,start_date,end_date,img_path,extension,status,type,deleted,time_log,city_id"),
            Map.entry("Mdbusinessonline_image", "mdbusinessonline_id,image_thumbnail,img_path,extension,prio,deleted,time_log"));

    /** Endpoints whose "image" cell is answered as the URL of the resolver /feed/<endpoint>_image.php. */
    static final Set<String> IMAGE_FEEDS = Set.of("movie", "splash_images", "advertisement_image");

    /** Request parameters that select rows by a column. */
    static final Map<String, String> ID_FILTERS =
            Map.of("currency_id", "currency", "fueltype_id", "fueltype", "market_id", "market");

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy,MM,dd,HH,mm,ss");
    static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");
    static final Map<String, ChronoUnit> UNITS =
            Map.of("d", ChronoUnit.DAYS, "h", ChronoUnit.HOURS, "m", ChronoUnit.MINUTES);

    record Response(int status, String type, byte[] body) {
        static Response text(int status, String body) {
            return new Response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The business names submitted so far. */
    static final Set<String> SUBMITTED = Collections.synchronizedSet(new HashSet<>());

    static Path dataDir;
    static String base; // http://127.0.0.1:<port>/

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        dataDir = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", FeedServer::handle);
        server.start();
        System.out.println("Feed server on " + base);
        System.out.flush();
    }

    /** The one place where a request is dispatched on its method and path. */
    static Response route(String method, String path, Map<String, String> query, String body) throws IOException {
        if (method.equals("POST") && path.equals("/feed/user_submit.php")) {
            return submit(body);
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return Response.text(405, "Method not allowed");
        }
        if (path.startsWith("/files/")) {
            return file(path.substring("/files/".length()));
        }
        if (path.startsWith("/feed/")) {
            String name = path.substring("/feed/".length());
            if (KEYS.containsKey(name)) {
                return feed(name, query);
            }
            if (name.equals("version.php") && "version".equals(query.get("type"))) {
                return version(query.getOrDefault("product_code", ""), query.getOrDefault("version_no", "0"));
            }
            String owner = name.endsWith("_image.php") ? name.substring(0, name.length() - "_image.php".length()) : "";
            if (IMAGE_FEEDS.contains(owner)) {
                return imageUrl(owner, query);
            }
        }
        return Response.text(404, "Not found: " + path);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            response = Response.text(500, "Server error: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", response.type());
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(response.status(), head ? -1 : response.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(response.body());
            }
        }
    }

    /** The query string as sent by the app: values are not URL-encoded and may contain commas. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return params;
    }

    /** A feed answer: the rows of the endpoint's file that the request asks for, as a JSON array. */
    static Response feed(String name, Map<String, String> query) throws IOException {
        String endpoint = name.replace(".php", "");
        List<String> keys = List.of(KEYS.get(name).split(","));
        String time = query.getOrDefault("time", "");
        LocalDateTime since = time.isEmpty() || !keys.contains("time_log") ? null : LocalDateTime.parse(time, TIME);
        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> row : read(endpoint, keys)) {
            boolean old = since != null && !LocalDateTime.parse(row.get("time_log"), TIME).isAfter(since);
            if (old || !selected(row, query)) {
                continue;
            }
            if (row.containsKey("logo")) {
                row.put("logo", fileUrl(row.get("logo")));
            }
            if (IMAGE_FEEDS.contains(endpoint) && !row.get("image").isEmpty()) {
                row.put("image", base + "feed/" + endpoint + "_image.php");
            }
            json.append(json.length() > 1 ? ",{" : "{");
            for (int k = 0; k < keys.size(); k++) {
                json.append(k > 0 ? "," : "").append(quote(keys.get(k))).append(':').append(quote(row.get(keys.get(k))));
            }
            json.append('}');
        }
        byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        return new Response(200, "application/json; charset=utf-8", body);
    }

    /** The product's version: {version_status, filepath (only when newer than the asked version), version_no}. */
    static Response version(String product, String asked) throws IOException {
        String[] row = {"1", "", asked};
        for (Map<String, String> r : read("version", List.of("product_code", "version_no", "version_status", "filepath"))) {
            if (r.get("product_code").equals(product)) {
                boolean newer = Double.parseDouble(r.get("version_no")) > Double.parseDouble(asked);
                row = new String[]{r.get("version_status"), newer ? r.get("filepath") : "", r.get("version_no")};
            }
        }
        String json = "[{\"version_status\":" + quote(row[0]) + ",\"filepath\":" + quote(row[1]) + ",\"version_no\":"
                + quote(row[2]) + "}]";
        return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A business submitted by the app (a JSON object): OK, or Exist when its name came before; Error without one. */
    static Response submit(String body) {
        Matcher name = Pattern.compile("\"BusinessName\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (!name.find() || name.group(1).replace(",", "").isBlank()) {
            return Response.text(200, "Error");
        }
        return Response.text(200, SUBMITTED.add(name.group(1)) ? "OK" : "Exist");
    }

    /** Whether the row passes the id filters of the request (currency_id, fueltype_id, market_id). */
    static boolean selected(Map<String, String> row, Map<String, String> query) {
        return ID_FILTERS.entrySet().stream()
                .allMatch(f -> !query.containsKey(f.getKey()) || query.get(f.getKey()).equals(row.get(f.getValue())));
    }

    /** The image resolver: the text body is the real URL of the image of the row with that id (and priority). */
    static Response imageUrl(String endpoint, Map<String, String> query) throws IOException {
        List<String> keys = List.of(KEYS.get(endpoint + ".php").split(","));
        for (Map<String, String> row : read(endpoint, keys)) {
            if (row.get(keys.get(0)).equals(query.get("id")) && (!row.containsKey("priority")
                    || !query.containsKey("priority") || row.get("priority").equals(query.get("priority")))) {
                return Response.text(200, fileUrl(row.get("image")));
            }
        }
        return Response.text(200, "");
    }

    static Response file(String name) throws IOException {
        Path path = dataDir.resolve("files").resolve(name);
        if (name.contains("/") || name.contains("..") || !Files.isRegularFile(path)) {
            return Response.text(404, "Not found: /files/" + name);
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return new Response(200, type != null ? type : "application/octet-stream", Files.readAllBytes(path));
    }

    /** The rows of <endpoint>.tsv, relative dates written out; a missing file has no rows. */
    static List<Map<String, String>> read(String endpoint, List<String> keys) throws IOException {
        Path path = dataDir.resolve(endpoint + ".tsv");
        List<Map<String, String>> rows = new ArrayList<>();
        List<String> lines = Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : List.of();
        if (lines.isEmpty()) {
            return rows;
        }
        List<String> header = Arrays.asList(lines.get(0).replace("\uFEFF", "").strip().split("\t"));
        if (!header.equals(keys)) {
            throw new IOException(path + ": the header must be the keys " + String.join(" ", keys));
        }
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (cells.length != keys.size()) {
                throw new IOException(path + " line " + (i + 1) + ": " + cells.length + " cells, expected " + keys.size());
            }
            Map<String, String> row = new HashMap<>();
            for (int c = 0; c < cells.length; c++) {
                row.put(keys.get(c), relative(cells[c]));
            }
            rows.add(row);
        }
        return rows;
    }

    /** "now", "now+N<u>" or "now-N<u>" (u = d, h, m) as that moment in the time format; other cells unchanged. */
    static String relative(String cell) {
        Matcher m = RELATIVE.matcher(cell.strip());
        if (!m.matches()) {
            return cell;
        }
        LocalDateTime now = LocalDateTime.now();
        return (m.group(1) == null ? now : now.plus(Long.parseLong(m.group(1)), UNITS.get(m.group(2)))).format(TIME);
    }

    static String fileUrl(String name) {
        return name.isEmpty() ? "" : base + "files/" + name;
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
