/*
 * FeedServer: a stand-in for the sm3 company's feed server (market prices, movies and cinemas, ticker,
 * ads, splash images, promotions and business profiles) and for its UTBA REST server (online shops), which
 * cannot be had. It serves the feed protocol the app's FeedUpdater speaks and the UTBA protocol its DataSyncer
 * speaks from the plain data files in data/, each answer computed from the request.
 *
 *     java stubs/server/FeedServer.java [port] [dataDir]      (defaults: 8765, stubs/server/data)
 *
 * Feed, under /feed/: one UTF-8 tab-separated file per endpoint, named after it without extension (currency.tsv,
 * Mdbusinessonline.tsv, ...): first line the keys of the endpoint in protocol order (see KEYS), then one
 * row per line. A missing or header-only file answers []. Files are re-read on every request.
 * - "deleted" is an active flag: "1" live row, "0" deleted. time_log cells are fixed "yyyy,MM,dd,HH,mm,ss".
 * - A cell "now", "now+N<u>" or "now-N<u>" (u = d, h, m) is written out as that moment at answer time.
 * - logo, img_path, image_thumbnail and image cells name files in dataDir/files/, served under /files/; an image
 *   is answered as the URL of its resolver /feed/<endpoint>_image.php?id=..., whose text body is the real /files/ URL.
 * Also: version.php?type=version&version_no=&product_code= answers the product's row of version.tsv (its download
 * link only when that version is newer than the asked one); a POST of a business to user_submit.php is kept (while
 * the server runs) and answered OK, or Exist when the same business name came before; a device's registration POST
 * {"data": "..."} to register.php is answered 200 OK (400 without data).
 *
 * UTBA, under /utba/ (JSON, Laravel style; data in dataDir/utba/<table>.tsv, first line the keys in answer order,
 * dates "yyyy-MM-dd HH:mm:ss" or relative as above):
 * - POST auth/login {"email", "password"}: a pair of accounts.tsv gets 200 {access_token, token_type, expires_at}
 *   (a random token, kept in memory for a day); else 401.
 * - Every GET under api/v1/ needs "Authorization: Bearer <token>" (else 401):
 *   companies/ (page, with_trashed, bare): the paginated object {data, current_page, last_page, total}, 1 a page;
 *   companies/<id>: the company object, 404 when unknown or deleted;
 *   categories/all/, tags/, products/, articles/, app-settings/, features/, product-categories/ (company_id,
 *   width, height (the screen's; the images are not resized), page, order_by, since, with, with_trashed, bare):
 *   the paginated rows (10 a page) of that company updated after since, deleted ones (deleted_at set) only with
 *   with_trashed=1.
 * - Relation cells (RELATIONS) hold ids of rows of another file and are answered as those objects, only the ones
 *   named in with ("attachments|tags"), none for bare=1, else all; nested rows carry no relations.
 *   Empty cells are null, whole numbers numbers, logo/banner/thumbnail/image cells the URLs of their /files/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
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
            Map.entry("Mdbusinessonline_image", "mdbusinessonline_id,image_thumbnail,img_path,extension,prio,deleted,time_log"),
            Map.entry("promotion.php", "id,business_id,business_name,title,body,phone,start_date,end_date,image,extension,deleted,time_log"),
            Map.entry("business_profile.php", "id,business_id,name,body,address,phone,website,end_date,image,extension,deleted,time_log"));

    /** Endpoints whose "image" cell is answered as the URL of the resolver /feed/<endpoint>_image.php. */
    static final Set<String> IMAGE_FEEDS = Set.of("movie", "splash_images", "advertisement_image", "promotion", "business_profile");

    /** Request parameters that select rows by a column. */
    static final Map<String, String> ID_FILTERS =
            Map.of("currency_id", "currency", "fueltype_id", "fueltype", "market_id", "market");

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy,MM,dd,HH,mm,ss");
    static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");
    static final Map<String, ChronoUnit> UNITS =
            Map.of("d", ChronoUnit.DAYS, "h", ChronoUnit.HOURS, "m", ChronoUnit.MINUTES);

    static final DateTimeFormatter UTBA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The UTBA table endpoints (path after /utba/api/v1/, without the last /) and their files in dataDir/utba/. */
    static final Map<String, String> UTBA_TABLES = Map.of("categories/all", "categories", "tags", "tags",
            "products", "products", "articles", "articles", "app-settings", "app_settings", "features", "features",
            "product-categories", "product_categories");

    /**
     * UTBA relation columns and the file whose rows their cells name by id ("1,3"): attachments those of the row's
     * own table (articles: article_attachments), product_ids ("") the ids themselves.
     */
    static final Map<String, String> RELATIONS = Map.ofEntries(Map.entry("setting", "company_settings"),
            Map.entry("about", "company_abouts"), Map.entry("tags", "tags"), Map.entry("filterTags", "tags"),
            Map.entry("groups", "filter_groups"), Map.entry("currency", "currencies"),
            Map.entry("promotion_type", "promotion_types"), Map.entry("product_status", "product_statuses"),
            Map.entry("product_categories", "product_categories"), Map.entry("products", "products"),
            Map.entry("product_ids", ""), Map.entry("attachments", "_attachments"));

    /** Relations answered as one object (or null) rather than an array. */
    static final Set<String> SINGLE = Set.of("setting", "about", "currency", "promotion_type", "product_status");

    static final Set<String> IMAGES = Set.of("logo", "banner", "thumbnail", "image");

    /** The UTBA tokens given since the server started, and when each expires. */
    static final Map<String, LocalDateTime> TOKENS = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    record Response(int status, String type, byte[] body) {
        static Response text(int status, String body) {
            return new Response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(int status, String body) {
            return new Response(status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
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
    static Response route(String method, String path, Map<String, String> query, String body, String authorization)
            throws IOException {
        if (path.startsWith("/utba/")) {
            return utba(method, path.substring("/utba/".length()), query, body, authorization);
        }
        if (method.equals("POST") && path.equals("/feed/user_submit.php")) {
            return submit(body);
        }
        if (method.equals("POST") && path.equals("/feed/register.php")) {
            return Response.text(field(body, "data") == null ? 400 : 200, field(body, "data") == null ? "Error" : "OK");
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
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                    exchange.getRequestHeaders().getFirst("Authorization"));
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
            for (String file : List.of("logo", "img_path", "image_thumbnail")) {
                row.computeIfPresent(file, (k, cell) -> fileUrl(cell));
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
        return Response.json(200, json.append(']').toString());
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
        return Response.json(200, json);
    }

    /** A business submitted by the app (a JSON object): OK, or Exist when its name came before; Error without one. */
    static Response submit(String body) {
        String name = field(body, "BusinessName");
        if (name == null || name.replace(",", "").isBlank()) {
            return Response.text(200, "Error");
        }
        return Response.text(200, SUBMITTED.add(name) ? "OK" : "Exist");
    }

    /** The text of a string field of a JSON object, as written (escapes kept); null without one. */
    static String field(String json, String key) {
        Matcher value = Pattern.compile(Pattern.quote(quote(key)) + "\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return value.find() ? value.group(1) : null;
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

    /** The UTBA protocol: path is the part after /utba/; GET values come URL-encoded. */
    static Response utba(String method, String path, Map<String, String> raw, String body, String authorization)
            throws IOException {
        if (method.equals("POST") && path.equals("auth/login")) {
            return login(body);
        }
        if (!path.startsWith("api/v1/")) {
            return Response.json(404, "{\"message\":\"Not found.\"}");
        }
        LocalDateTime expires = authorization == null || !authorization.startsWith("Bearer ") ? null
                : TOKENS.get(authorization.substring("Bearer ".length()));
        if (expires == null || expires.isBefore(LocalDateTime.now())) {
            return Response.json(401, "{\"message\":\"Unauthenticated.\"}");
        }
        if (!method.equals("GET")) {
            return Response.json(405, "{\"message\":\"Method not allowed.\"}");
        }
        Map<String, String> query = new HashMap<>();
        raw.forEach((k, v) -> query.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8)));
        String name = path.substring("api/v1/".length()).replaceAll("/$", "");
        if (name.equals("companies")) {
            return table("companies", query, 1);
        }
        if (name.startsWith("companies/")) {
            for (Map<String, String> company : utbaRows("companies")) {
                if (company.get("id").equals(name.substring("companies/".length())) && company.get("deleted_at").isEmpty()) {
                    return Response.json(200, object("companies", company, relations(query)));
                }
            }
            return Response.json(404, "{\"message\":" + quote("No company " + name.substring("companies/".length())) + "}");
        }
        return UTBA_TABLES.containsKey(name) ? table(UTBA_TABLES.get(name), query, 10)
                : Response.json(404, "{\"message\":\"Not found.\"}");
    }

    /** A login {"email", "password"}: a new token for an account of accounts.tsv, else 401. */
    static Response login(String body) throws IOException {
        for (Map<String, String> account : utbaRows("accounts")) {
            if (account.get("email").equalsIgnoreCase(field(body, "email"))
                    && account.get("password").equals(field(body, "password"))) {
                byte[] bytes = new byte[20];
                RANDOM.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                LocalDateTime expires = LocalDateTime.now().plusDays(1);
                TOKENS.put(token, expires);
                return Response.json(200, "{\"access_token\":" + quote(token) + ",\"token_type\":\"Bearer\",\"expires_at\":"
                        + quote(expires.format(UTBA_TIME)) + "}");
            }
        }
        return Response.json(401, "{\"message\":\"These credentials do not match our records.\"}");
    }

    /**
     * The rows of a UTBA table that the request asks for (company_id when given, updated after since, deleted ones
     * only with with_trashed=1, sorted by the order_by column) as one page of size rows.
     */
    static Response table(String table, Map<String, String> query, int size) throws IOException {
        String company = query.get("company_id"), since = query.getOrDefault("since", "");
        String order = query.getOrDefault("order_by", "");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : utbaRows(table)) {
            if ((company == null || company.equals(row.get("company_id"))) && row.get("updated_at").compareTo(since) > 0
                    && (row.get("deleted_at").isEmpty() || "1".equals(query.get("with_trashed")))) {
                rows.add(row);
            }
        }
        if (!rows.isEmpty() && rows.get(0).containsKey(order)) {
            rows.sort(Comparator.comparing(row -> row.get(order)));
        }
        int last = Math.max(1, (rows.size() + size - 1) / size), page = Math.max(1, number(query.get("page"), 1));
        StringJoiner data = new StringJoiner(",", "[", "]");
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
            data.add(object(table, rows.get(i), relations(query)));
        }
        return Response.json(200, "{\"data\":" + data + ",\"current_page\":" + page + ",\"last_page\":" + last
                + ",\"total\":" + rows.size() + "}");
    }

    /** The relations a request asks for: those named in with ("a|b"), none for bare=1, else all (null). */
    static Set<String> relations(Map<String, String> query) {
        String with = query.getOrDefault("with", "");
        return !with.isEmpty() ? new HashSet<>(Arrays.asList(with.split("\\|")))
                : "1".equals(query.get("bare")) ? Set.of() : null;
    }

    /**
     * A row as a JSON object: its relations (all for null) as nested objects, empty cells as null, whole numbers (but
     * id lists) as numbers, image cells as the URLs of their files.
     */
    static String object(String table, Map<String, String> row, Set<String> relations) throws IOException {
        StringJoiner json = new StringJoiner(",", "{", "}");
        for (Map.Entry<String, String> cell : row.entrySet()) {
            String key = cell.getKey(), value = cell.getValue();
            if (!RELATIONS.containsKey(key)) {
                json.add(quote(key) + ":" + (value.isEmpty() ? "null" : IMAGES.contains(key) ? quote(fileUrl(value))
                        : value.matches("-?(0|[1-9]\\d{0,8})") && !key.endsWith("_ids") ? value : quote(value)));
            } else if (relations == null || relations.contains(key)) {
                json.add(quote(key) + ":" + related(table, key, value));
            }
        }
        return json.toString();
    }

    /** A relation cell ("1,3") as the rows it names (without their own relations). */
    static String related(String table, String key, String cell) throws IOException {
        List<String> ids = cell.isBlank() ? List.of() : Arrays.asList(cell.replace(" ", "").split(","));
        String file = RELATIONS.get(key).startsWith("_") ? table.replaceAll("s$", "") + RELATIONS.get(key) : RELATIONS.get(key);
        if (file.isEmpty()) {
            return "[" + String.join(",", ids) + "]";
        }
        List<String> objects = new ArrayList<>();
        List<Map<String, String>> rows = utbaRows(file);
        for (String id : ids) {
            for (Map<String, String> row : rows) {
                if (row.get("id").equals(id)) {
                    objects.add(object(file, row, Set.of()));
                }
            }
        }
        return !SINGLE.contains(key) ? "[" + String.join(",", objects) + "]" : objects.isEmpty() ? "null" : objects.get(0);
    }

    static List<Map<String, String>> utbaRows(String file) throws IOException {
        return read(dataDir.resolve("utba").resolve(file + ".tsv"), null, UTBA_TIME);
    }

    static int number(String text, int otherwise) {
        return text != null && text.matches("\\d{1,4}") ? Integer.parseInt(text) : otherwise;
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
        return read(dataDir.resolve(endpoint + ".tsv"), keys, TIME);
    }

    /** The rows of a tab-separated file whose header is keys (any header for null), relative dates in format. */
    static List<Map<String, String>> read(Path path, List<String> keys, DateTimeFormatter format) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        List<String> lines = Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : List.of();
        if (lines.isEmpty()) {
            return rows;
        }
        List<String> header = Arrays.asList(lines.get(0).replace("\uFEFF", "").strip().split("\t"));
        if (keys != null && !header.equals(keys)) {
            throw new IOException(path + ": the header must be the keys " + String.join(" ", keys));
        }
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (cells.length != header.size()) {
                throw new IOException(path + " line " + (i + 1) + ": " + cells.length + " cells, expected " + header.size());
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int c = 0; c < cells.length; c++) {
                row.put(header.get(c), relative(cells[c], format));
            }
            rows.add(row);
        }
        return rows;
    }

    /** "now", "now+N<u>" or "now-N<u>" (u = d, h, m) as that moment in format; other cells unchanged. */
    static String relative(String cell, DateTimeFormatter format) {
        Matcher m = RELATIVE.matcher(cell.strip());
        if (!m.matches()) {
            return cell;
        }
        LocalDateTime now = LocalDateTime.now();
        return (m.group(1) == null ? now : now.plus(Long.parseLong(m.group(1)), UNITS.get(m.group(2)))).format(format);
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
