package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for Google's Analytics APIs (it is not Google), for tests and local runs: an HTTP
 * server on loopback answering at Google's paths the GA4 Data API v1beta, the Admin API v1alpha
 * lists, the Universal Analytics Management, Core Reporting, Real Time and Metadata APIs v3 and the
 * Reporting API v4. Every answer is computed from the request and the JSON data file: the Bearer
 * token is checked; data rows are filtered by dimension, grouped by the requested dimensions, their
 * metrics summed per date range, then filtered by metric, sorted and paged; lists are filtered by
 * parent and paged; a property or view "blocked" in the file answers with the error given there.
 * A data row's date may be relative (today, yesterday, NdaysAgo), fixed when the file is read, so
 * that the driver's default range (the last month) finds it.
 * Start: {@code java -cp "target/classes:target/lib/*:target/test-classes" stubs.AnalyticsApiStandIn
 * --port 8089 --token secret-token [--data stubs/analytics-data.json]}.
 */
public class AnalyticsApiStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, String> UA_OPERATORS = Map.of("==", "EXACT", "!=", "EXACT", ">", "GREATER_THAN", "<", "LESS_THAN",
            ">=", "GREATER_THAN_OR_EQUAL", "<=", "LESS_THAN_OR_EQUAL", "=@", "CONTAINS", "!@", "CONTAINS", "=~", "PARTIAL_REGEXP", "!~", "PARTIAL_REGEXP");
    private final HttpServer server;
    private final String token;
    private final JsonNode data;

    /** A failed request: its HTTP status and Google's error body. */
    @SuppressWarnings("serial")
    private static final class Failure extends RuntimeException {
        final int code;
        final ObjectNode body = JSON.createObjectNode();

        Failure(int code, String status, String message, String reason) {
            this.code = code;
            ObjectNode error = body.putObject("error").put("code", code).put("message", message).put("status", status);
            if (reason != null) {
                error.putArray("errors").addObject().put("message", message).put("domain", "global").put("reason", reason);
            }
        }
    }

    /** A field condition on a row, the row given as a lookup of its values by field name. */
    private interface Filter extends Predicate<Function<String, String>> {
    }

    /** An output row: its dimension values and, per date range, its metric sums and then its count of data rows. */
    private record Row(List<String> dims, double[][] mets) {
    }

    /** The data rows whose field lies between from and to (numbers by value); name is the range's name. */
    private record Range(String field, String from, String to, String name) {
        boolean contains(JsonNode row) {
            return row.has(field) && compare(from, row.get(field).asText()) <= 0 && compare(row.get(field).asText(), to) <= 0;
        }
    }

    /** A report to compute: its view, dimensions, metrics, ranges, dimension and metric filters, and order ([name, desc]). */
    private record Report(String view, List<String> dims, List<String> mets, List<Range> ranges, Filter pre, Filter post, List<String[]> order) {
    }

    private AnalyticsApiStandIn(int port, String token, Path dataFile) throws IOException {
        this.token = token;
        this.data = JSON.readTree(dataFile.toFile());
        data.path("rows").forEach(row -> {
            if (row.has("date")) {
                ((ObjectNode) row).put("date", date(row.get("date").asText()));
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on the port (0 for a free one), accepting the token, answering from the data file. */
    public static AnalyticsApiStandIn start(int port, String token, Path dataFile) throws IOException {
        AnalyticsApiStandIn standIn = new AnalyticsApiStandIn(port, token, dataFile);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--port", "8089", "--data", "stubs/analytics-data.json"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--token") || options.size() != 3) {
            System.err.println("Usage: stubs.AnalyticsApiStandIn --token TOKEN [--port 8089] [--data stubs/analytics-data.json]");
            System.exit(2);
        }
        AnalyticsApiStandIn standIn = start(Integer.parseInt(options.get("--port")), options.get("--token"), Path.of(options.get("--data")));
        System.out.println("Analytics API stand-in on http://127.0.0.1:" + standIn.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonNode answer;
        int code = 200;
        try {
            // Only the exact token given at start is accepted; Google validates OAuth access
            // tokens issued to the caller instead.
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "UNAUTHENTICATED", "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie "
                        + "or other valid authentication credential. See https://developers.google.com/identity/sign-in/web/devconsole-project.", null);
            }
            JsonNode body = exchange.getRequestMethod().equals("POST") ? JSON.readTree(exchange.getRequestBody()) : JSON.createObjectNode();
            answer = route(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()), body);
        } catch (JsonProcessingException | RuntimeException ex) {
            Failure f = ex instanceof Failure ? (Failure) ex : ex instanceof JsonProcessingException
                    ? new Failure(400, "INVALID_ARGUMENT", "Invalid JSON payload received.", null) : new Failure(500, "INTERNAL", "Internal error encountered.", null);
            code = f.code;
            answer = f.body;
        }
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode route(String path, Map<String, String> q, JsonNode body) {
        Matcher m;
        if ((m = Pattern.compile("/v1beta/properties/(\\w+):run(Realtime)?Report").matcher(path)).matches()) {
            return ga4Report(m.group(1), body, m.group(2) != null);
        }
        if ((m = Pattern.compile("/v1beta/properties/(\\w+)/metadata").matcher(path)).matches()) {
            if (!m.group(1).equals("0")) {
                source("properties/" + m.group(1));
            }
            return ((ObjectNode) data.get("metadata").deepCopy()).put("name", "properties/" + m.group(1) + "/metadata");
        }
        if ((m = Pattern.compile("/v1alpha/(accounts|accountSummaries|properties)").matcher(path)).matches()) {
            String parent = q.getOrDefault("filter", "").replaceFirst("^(parent|ancestor):", "");
            if (m.group(1).equals("properties") && !parent.startsWith("accounts/")) {
                throw new Failure(400, "INVALID_ARGUMENT", "Invalid filter: expected parent:accounts/{id} or ancestor:accounts/{id}.", null);
            }
            List<JsonNode> all = m.group(1).equals("accountSummaries") ? summaries() : items(data.at("/admin/" + m.group(1)), x -> x.path("parent").asText(parent).equals(parent));
            return adminList(m.group(1), all, q);
        }
        if ((m = Pattern.compile("/v1alpha/(properties/\\w+)(?:/(userLinks|googleAdsLinks|firebaseLinks|dataStreams))?").matcher(path)).matches()) {
            JsonNode property = source(m.group(1));
            String prefix = m.group(1) + "/";
            return m.group(2) == null ? clean(property) : adminList(m.group(2), items(data.at("/admin/" + m.group(2)), x -> x.path("name").asText().startsWith(prefix)), q);
        }
        if (path.startsWith("/analytics/v3/management/")) {
            return management(path, q);
        }
        if (path.equals("/analytics/v3/data/ga") || path.equals("/analytics/v3/data/realtime")) {
            return v3Report(path, q, path.endsWith("realtime"));
        }
        if (path.equals("/analytics/v3/metadata/ga/columns")) {
            return JSON.createObjectNode().put("kind", "analytics#columns").put("totalResults", data.get("columns").size()).set("items", data.get("columns"));
        }
        if (path.equals("/v4/reports:batchGet")) {
            ObjectNode out = JSON.createObjectNode();
            body.path("reportRequests").forEach(r -> out.withArray("reports").add(v4Report(r)));
            return out;
        }
        if (path.equals("/v4/userActivity:search")) {
            return userActivity(body);
        }
        throw new Failure(404, "NOT_FOUND", "Requested entity was not found.", null);
    }

    /** The GA4 property ("properties/1001") or UA view ("9001") a request reads: 403 when it is not in the data, or blocked there. */
    private JsonNode source(String id) {
        for (String list : new String[] { "/admin/properties", "/management/profiles" }) {
            for (JsonNode entry : data.at(list)) {
                if (id.equals(entry.path("name").asText()) || id.equals(entry.path("id").asText())) {
                    JsonNode b = entry.get("blocked");
                    if (b != null) {
                        throw new Failure(b.path("code").asInt(403), b.path("status").asText(), b.path("message").asText(), b.path("reason").asText());
                    }
                    return entry;
                }
            }
        }
        throw new Failure(403, "PERMISSION_DENIED", "User does not have sufficient permissions for this property.", "forbidden");
    }

    // ---- lists ----

    private static List<JsonNode> items(JsonNode list, Predicate<JsonNode> keep) {
        List<JsonNode> out = new ArrayList<>();
        list.forEach(x -> {
            if (keep.test(x)) {
                out.add(clean(x));
            }
        });
        return out;
    }

    /** The entry as Google shows it: without the "blocked" mark. */
    private static JsonNode clean(JsonNode entry) {
        ObjectNode copy = entry.deepCopy();
        copy.remove("blocked");
        return copy;
    }

    private List<JsonNode> summaries() {
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode account : data.at("/admin/accounts")) {
            String name = account.get("name").asText();
            ObjectNode summary = JSON.createObjectNode().put("name", name.replace("accounts/", "accountSummaries/")).put("account", name)
                    .put("displayName", account.get("displayName").asText());
            for (JsonNode p : data.at("/admin/properties")) {
                if (p.get("parent").asText().equals(name)) {
                    summary.withArray("propertySummaries").addObject().put("property", p.get("name").asText())
                            .put("displayName", p.get("displayName").asText()).put("propertyType", p.path("propertyType").asText()).put("parent", name);
                }
            }
            out.add(summary);
        }
        return out;
    }

    /** An Admin API page: pageSize (default 50) items from the offset that pageToken holds, and the next token. */
    private static ObjectNode adminList(String field, List<JsonNode> all, Map<String, String> q) {
        // The page token is read as a decimal row offset, so a non-numeric token ends as a 500
        // INTERNAL answer. Google's page tokens are opaque strings meant to be passed back
        // unchanged.
        int offset = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int size = Integer.parseInt(q.getOrDefault("pageSize", "50"));
        ObjectNode out = JSON.createObjectNode();
        if (offset < all.size()) {
            out.putArray(field).addAll(slice(all, offset, size));
        }
        return offset + size < all.size() ? out.put("nextPageToken", String.valueOf(offset + size)) : out;
    }

    /** UA management lists under accounts/{a}/webproperties/{w}/profiles/{p} ("~all" for any), and segments. */
    private JsonNode management(String path, Map<String, String> q) {
        String[] parts = path.substring("/analytics/v3/management/".length()).split("/");
        String collection = parts[parts.length - 1];
        if (parts.length % 2 == 0 || !data.get("management").has(collection)) {
            throw new Failure(404, "NOT_FOUND", "Requested entity was not found.", null);
        }
        Map<String, String> parents = new LinkedHashMap<>();
        for (int i = 0; i + 1 < parts.length; i += 2) {
            if (!parts[i + 1].equals("~all")) {
                parents.put(Map.of("accounts", "accountId", "webproperties", "webPropertyId", "profiles", "profileId").get(parts[i]), parts[i + 1]);
            }
        }
        List<JsonNode> all = items(data.at("/management/" + collection), x -> parents.entrySet().stream().allMatch(p -> x.path(p.getKey()).asText().equals(p.getValue())));
        int start = Integer.parseInt(q.getOrDefault("start-index", "1"));
        int max = Integer.parseInt(q.getOrDefault("max-results", "1000"));
        ObjectNode out = JSON.createObjectNode().put("kind", "analytics#" + collection).put("totalResults", all.size()).put("startIndex", start).put("itemsPerPage", max);
        out.putArray("items").addAll(slice(all, start - 1, max));
        return nextLink(out, path, q, start, max, all.size());
    }

    /** Adds Google's nextLink: the same request from the next start-index, when there are more items. */
    private static ObjectNode nextLink(ObjectNode out, String path, Map<String, String> q, int start, int max, int total) {
        if (start - 1 + max < total) {
            Map<String, String> next = new LinkedHashMap<>(q);
            next.put("start-index", String.valueOf(start + max));
            StringBuilder link = new StringBuilder();
            next.forEach((k, v) -> link.append('&').append(URLEncoder.encode(k, UTF_8)).append('=').append(URLEncoder.encode(v, UTF_8)));
            out.put("nextLink", "https://www.googleapis.com" + path + "?" + link.substring(1));
        }
        return out;
    }

    // ---- reports ----

    private JsonNode ga4Report(String property, JsonNode in, boolean realtime) {
        source("properties/" + property);
        List<String> dims = texts(in.path("dimensions"), "name");
        List<String> mets = texts(in.path("metrics"), "name");
        dims.remove("dateRange");
        for (String name : realtime ? List.<String>of() : dims) {
            check(data.at("/metadata/dimensions"), "apiName", name, "Field " + name + " is not a valid dimension.");
        }
        for (String name : realtime ? List.<String>of() : mets) {
            check(data.at("/metadata/metrics"), "apiName", name, "Field " + name + " is not a valid metric.");
        }
        List<Range> ranges = new ArrayList<>();
        for (JsonNode r : in.path(realtime ? "minuteRanges" : "dateRanges")) {
            ranges.add(realtime ? minutes(r.path("endMinutesAgo").asText("0"), r.path("startMinutesAgo").asText("29"))
                    : new Range("date", date(r.path("startDate").asText()), date(r.path("endDate").asText()), r.path("name").asText("date_range_" + ranges.size())));
        }
        if (ranges.isEmpty()) {
            ranges.add(realtime ? minutes("0", "29") : new Range("date", date("7daysAgo"), date("yesterday"), "date_range_0"));
        }
        List<String[]> order = new ArrayList<>();
        for (JsonNode o : in.path("orderBys")) {
            order.add(new String[] { o.at("/dimension/dimensionName").asText(o.at("/metric/metricName").asText()), o.path("desc").asText() });
        }
        Report report = new Report(property, dims, mets, ranges, ga4Filter(in.get("dimensionFilter")), ga4Filter(in.get("metricFilter")), order);
        List<Row> rows = table(report, ranges.size() > 1);
        ObjectNode out = JSON.createObjectNode();
        columns(report, ranges.size() > 1).forEach(d -> out.withArray("dimensionHeaders").addObject().put("name", d));
        for (String m : mets) {
            JsonNode meta = find(data.at("/metadata/metrics"), "apiName", m);
            out.withArray("metricHeaders").addObject().put("name", m).put("type", meta == null ? "TYPE_INTEGER" : meta.get("type").asText());
        }
        for (Row row : slice(rows, in.path("offset").asInt(0), in.path("limit").asInt(10000))) {
            ObjectNode r = out.withArray("rows").addObject();
            row.dims().forEach(v -> r.withArray("dimensionValues").addObject().put("value", v));
            for (int i = 0; i < mets.size(); i++) {
                r.withArray("metricValues").addObject().put("value", number(row.mets()[0][i]));
            }
        }
        if (!rows.isEmpty()) {
            out.put("rowCount", rows.size());
        }
        return out.put("kind", realtime ? "analyticsData#runRealtimeReport" : "analyticsData#runReport");
    }

    private JsonNode v3Report(String path, Map<String, String> q, boolean realtime) {
        String view = q.getOrDefault("ids", "").replaceFirst("^ga:", "");
        source(view);
        List<String> dims = list(q.get("dimensions"));
        List<String> mets = list(q.get("metrics"));
        checkColumns(realtime ? List.of() : dims, realtime ? List.of() : mets);
        Range range = realtime ? minutes("0", "29") : new Range("date", date(required(q, "start-date")), date(required(q, "end-date")), null);
        List<String[]> order = new ArrayList<>();
        for (String s : list(q.get("sort"))) {
            order.add(new String[] { s.replaceFirst("^-", ""), String.valueOf(s.startsWith("-")) });
        }
        Filter[] filter = uaFilter(q.get("filters"));
        filter[0] = segment(q.get("segment"), filter[0]);
        List<Row> rows = table(new Report(view, dims, mets, List.of(range), filter[0], filter[1], order), false);
        int start = Integer.parseInt(q.getOrDefault("start-index", "1"));
        int max = Integer.parseInt(q.getOrDefault("max-results", "1000"));
        // The gaData answer has only kind, itemsPerPage, totalResults, nextLink, columnHeaders and
        // rows. Google's also carries fields such as query, profileInfo and containsSampledData.
        ObjectNode out = JSON.createObjectNode().put("kind", realtime ? "analytics#realtimeData" : "analytics#gaData").put("itemsPerPage", max).put("totalResults", rows.size());
        nextLink(out, path, q, start, max, rows.size());
        dims.forEach(d -> out.withArray("columnHeaders").addObject().put("name", d).put("columnType", "DIMENSION").put("dataType", "STRING"));
        mets.forEach(m -> out.withArray("columnHeaders").addObject().put("name", m).put("columnType", "METRIC").put("dataType", dataType(m)));
        for (Row row : slice(rows, start - 1, max)) {
            ArrayNode r = out.withArray("rows").addArray();
            row.dims().forEach(r::add);
            for (int i = 0; i < mets.size(); i++) {
                r.add(number(row.mets()[0][i]));
            }
        }
        return out;
    }

    /** One report of a v4 batchGet: metrics per date range in each row; filtersExpression in the v3 filter syntax. */
    private JsonNode v4Report(JsonNode in) {
        String view = in.path("viewId").asText().replaceFirst("^ga:", "");
        // A view with a sampleSize answers from at most that many of the rows it matches, and says so.
        int sample = source(view).path("sampleSize").asInt(0);
        List<String> dims = texts(in.path("dimensions"), "name");
        List<String> mets = texts(in.path("metrics"), "expression");
        // A cohort request groups by cohort: each cohort's date range gives the rows of its ga:cohort value.
        JsonNode cohorts = in.at("/cohortGroup/cohorts");
        dims.remove("ga:cohort");
        // A segment keeps the rows its definition admits; the ga:segment dimension answers with the segment's name.
        String segment = in.at("/segments/0/segmentId").asText();
        boolean bySegment = dims.remove("ga:segment");
        checkColumns(dims, mets);
        List<Range> ranges = new ArrayList<>();
        for (JsonNode r : cohorts.size() > 0 ? cohorts : in.path("dateRanges")) {
            JsonNode range = cohorts.size() > 0 ? r.path("dateRange") : r;
            ranges.add(new Range("date", date(range.path("startDate").asText()), date(range.path("endDate").asText()), r.path("name").asText(null)));
        }
        if (ranges.isEmpty()) {
            ranges.add(new Range("date", date("7daysAgo"), date("yesterday"), null));
        }
        List<String[]> order = new ArrayList<>();
        for (JsonNode o : in.path("orderBys")) {
            order.add(new String[] { o.path("fieldName").asText(), String.valueOf(o.path("sortOrder").asText().equals("DESCENDING")) });
        }
        Filter[] filter = uaFilter(in.path("filtersExpression").asText(null));
        filter[0] = segment(segment, filter[0]);
        int[] read = { 0 };
        Filter pre = f -> filter[0].test(f) && (sample == 0 || read[0]++ < sample);
        List<Row> rows = table(new Report(view, dims, mets, ranges, pre, filter[1], order), cohorts.size() > 0);
        if (cohorts.size() > 0) {
            dims.add("ga:cohort");
        }
        String segmentName = bySegment ? find(data.at("/management/segments"), "segmentId", segment).path("name").asText() : null;
        if (bySegment) {
            dims.add("ga:segment");
        }
        ObjectNode report = JSON.createObjectNode();
        ObjectNode header = report.putObject("columnHeader");
        dims.forEach(header.putArray("dimensions")::add);
        ArrayNode entries = header.putObject("metricHeader").putArray("metricHeaderEntries");
        mets.forEach(m -> entries.addObject().put("name", m).put("type", dataType(m)));
        ObjectNode out = report.putObject("data");
        if (sample > 0 && read[0] > sample) {
            out.putArray("samplesReadCounts").add(sample);
            out.putArray("samplingSpaceSizes").add(read[0]);
        }
        // As in adminList, pageToken is taken as a numeric offset here, unlike Google's opaque
        // tokens.
        int offset = Integer.parseInt(in.path("pageToken").asText("0"));
        int size = in.path("pageSize").asInt(1000);
        for (Row row : slice(rows, offset, size)) {
            ObjectNode r = out.withArray("rows").addObject();
            row.dims().forEach(r.putArray("dimensions")::add);
            if (bySegment) {
                r.withArray("dimensions").add(segmentName);
            }
            for (double[] sums : row.mets()) {
                ArrayNode values = r.withArray("metrics").addObject().putArray("values");
                for (int i = 0; i < mets.size(); i++) {
                    values.add(number(sums[i]));
                }
            }
        }
        out.put("rowCount", rows.size());
        return offset + size < rows.size() ? report.put("nextPageToken", String.valueOf(offset + size)) : report;
    }

    /** The sessions of one client in a view, within the date range, paged. */
    private JsonNode userActivity(JsonNode in) {
        String view = in.path("viewId").asText().replaceFirst("^ga:", "");
        source(view);
        String user = in.at("/user/userId").asText();
        if (user.isEmpty()) {
            throw new Failure(400, "INVALID_ARGUMENT", "Field user.userId is required.", null);
        }
        String from = date(in.at("/dateRange/startDate").asText("7daysAgo"));
        String to = date(in.at("/dateRange/endDate").asText("yesterday"));
        List<JsonNode> sessions = new ArrayList<>();
        for (JsonNode entry : data.path("userActivity")) {
            for (JsonNode s : entry.path("viewId").asText().equals(view) && entry.path("clientId").asText().equals(user) ? entry.path("sessions") : JSON.createArrayNode()) {
                String day = date(s.path("sessionDate").asText());
                if (compare(from, day) <= 0 && compare(day, to) <= 0) {
                    sessions.add(s);
                }
            }
        }
        int offset = Integer.parseInt(in.path("pageToken").asText("0"));
        int size = in.path("pageSize").asInt(1000);
        ObjectNode out = JSON.createObjectNode();
        out.putArray("sessions").addAll(slice(sessions, offset, size));
        out.put("totalRows", sessions.size()).put("sampleRate", 1);
        return offset + size < sessions.size() ? out.put("nextPageToken", String.valueOf(offset + size)) : out;
    }

    /**
     * The report's rows: the view's data rows that pass the dimension filter, grouped by their
     * dimension values, with the metric sums per range; with splitRanges, one row per range that
     * has data, the range's name as its last dimension (GA4's dateRange). Then the metric filter and the order.
     */
    private List<Row> table(Report report, boolean splitRanges) {
        int n = report.mets().size();
        Map<List<String>, double[][]> groups = new LinkedHashMap<>();
        for (JsonNode row : data.path("rows")) {
            if (!row.path("view").asText().equals(report.view()) || !report.pre().test(f -> row.path(field(f)).asText("(not set)"))) {
                continue;
            }
            for (int r = 0; r < report.ranges().size(); r++) {
                if (report.ranges().get(r).contains(row)) {
                    List<String> key = new ArrayList<>();
                    report.dims().forEach(d -> key.add(row.path(field(d)).asText("(not set)")));
                    double[] sums = groups.computeIfAbsent(key, k -> new double[report.ranges().size()][n + 1])[r];
                    for (int m = 0; m < n; m++) {
                        // Every metric, ratios included, is the plain sum of the data rows'
                        // values. Google computes ratio metrics such as per-user averages or rates
                        // rather than adding them.
                        sums[m] += row.path(field(report.mets().get(m))).asDouble();
                    }
                    sums[n]++;
                }
            }
        }
        List<Row> rows = new ArrayList<>();
        groups.forEach((key, sums) -> {
            for (int r = 0; splitRanges && r < sums.length; r++) {
                if (sums[r][n] > 0) {
                    List<String> k = new ArrayList<>(key);
                    k.add(report.ranges().get(r).name());
                    rows.add(new Row(k, new double[][] { sums[r] }));
                }
            }
            if (!splitRanges) {
                rows.add(new Row(key, sums));
            }
        });
        List<String> dims = columns(report, splitRanges);
        rows.removeIf(row -> !report.post().test(f -> value(row, dims, report.mets(), f)));
        Comparator<Row> comparator = (a, b) -> 0;
        for (String[] o : report.order()) {
            Comparator<Row> by = (a, b) -> compare(value(a, dims, report.mets(), o[0]), value(b, dims, report.mets(), o[0]));
            comparator = comparator.thenComparing(Boolean.parseBoolean(o[1]) ? by.reversed() : by);
        }
        rows.sort(comparator);
        return rows;
    }

    /** The dimension columns of the report's rows: with split ranges, dateRange last. */
    private static List<String> columns(Report report, boolean splitRanges) {
        List<String> dims = new ArrayList<>(report.dims());
        if (splitRanges) {
            dims.add("dateRange");
        }
        return dims;
    }

    /** The row's value of a field: a dimension value, else the metric's sum in the first range. */
    private static String value(Row row, List<String> dims, List<String> mets, String name) {
        int d = dims.stream().map(AnalyticsApiStandIn::field).toList().indexOf(field(name));
        int m = mets.stream().map(AnalyticsApiStandIn::field).toList().indexOf(field(name));
        return d >= 0 ? row.dims().get(d) : m >= 0 ? number(row.mets()[0][m]) : null;
    }

    // ---- filters ----

    /** A GA4 FilterExpression: andGroup, orGroup, notExpression, or a stringFilter, inListFilter or numericFilter of one field. */
    private Filter ga4Filter(JsonNode e) {
        if (e == null || e.isNull()) {
            return r -> true;
        }
        if (e.has("andGroup") || e.has("orGroup")) {
            boolean and = e.has("andGroup");
            Filter p = r -> and;
            for (JsonNode x : e.path(and ? "andGroup" : "orGroup").path("expressions")) {
                Filter prev = p;
                Filter next = ga4Filter(x);
                p = and ? r -> prev.test(r) && next.test(r) : r -> prev.test(r) || next.test(r);
            }
            return p;
        }
        if (e.has("notExpression")) {
            Filter inner = ga4Filter(e.get("notExpression"));
            return r -> !inner.test(r);
        }
        JsonNode f = e.path("filter");
        String name = f.path("fieldName").asText();
        JsonNode s = f.has("stringFilter") ? f.get("stringFilter") : f.has("inListFilter") ? f.get("inListFilter") : f.path("numericFilter");
        boolean cs = s.path("caseSensitive").asBoolean();
        if (f.has("stringFilter") || f.has("inListFilter")) {
            List<String> values = f.has("inListFilter") ? texts(s.path("values"), null) : List.of(s.path("value").asText());
            String type = f.has("inListFilter") ? "IN_LIST" : s.path("matchType").asText("EXACT");
            return r -> match(type, r.apply(name), values, cs);
        }
        if (!f.has("numericFilter")) {
            throw new Failure(400, "INVALID_ARGUMENT", "Unsupported filter expression: " + e, null);
        }
        JsonNode v = s.path("value");
        String number = v.has("int64Value") ? v.get("int64Value").asText() : v.path("doubleValue").asText();
        return r -> match(s.path("operation").asText(), r.apply(name), List.of(number), false);
    }

    /**
     * A UA filter string ("ga:country==Canada;ga:sessions>5"): ';' is AND, ',' is OR and binds
     * tighter; "\," and "\;" are literal. Gives the dimension part (before grouping) and the metric part (after).
     */
    private Filter[] uaFilter(String filters) {
        Filter[] parts = { r -> true, r -> true };
        for (String and : filters == null || filters.isEmpty() ? new String[0] : filters.split("(?<!\\\\);")) {
            List<Filter> any = new ArrayList<>();
            boolean metric = false;
            for (String condition : and.split("(?<!\\\\),")) {
                Matcher m = Pattern.compile("([\\w:]+)(==|!=|>=|<=|>|<|=@|!@|=~|!~)(.*)").matcher(condition);
                if (!m.matches()) {
                    throw new Failure(400, "INVALID_ARGUMENT", "Invalid value '" + condition + "' for filters parameter.", "invalidParameter");
                }
                String name = m.group(1);
                String op = m.group(2);
                List<String> value = List.of(m.group(3).replaceAll("\\\\([,;\\\\])", "$1"));
                JsonNode column = find(data.get("columns"), "id", name);
                metric = column != null && column.at("/attributes/type").asText().equals("METRIC");
                any.add(r -> op.startsWith("!") != match(UA_OPERATORS.get(op), r.apply(name), value, !op.contains("@") && !op.contains("~")));
            }
            Filter before = parts[metric ? 1 : 0];
            parts[metric ? 1 : 0] = r -> before.test(r) && any.stream().anyMatch(c -> c.test(r));
        }
        return parts;
    }

    /**
     * The dimension filter and the condition of the data file's segment of that id ("gaid::-3"), from its
     * definition ("sessions::condition::ga:userType==Returning Visitor"); no segment or definition admits every row.
     */
    private Filter segment(String id, Filter filter) {
        JsonNode s = find(data.at("/management/segments"), "segmentId", id);
        Filter condition = uaFilter(s == null ? null : s.path("definition").asText().replaceFirst("^\\w+::condition::", ""))[0];
        return r -> filter.test(r) && condition.test(r);
    }

    /** One condition: a GA4 match type or numeric operation, on the field's value (numbers compared by value). */
    private static boolean match(String op, String value, List<String> values, boolean caseSensitive) {
        if (value == null) {
            return false;
        }
        String a = caseSensitive ? value : value.toLowerCase();
        String b = caseSensitive ? values.get(0) : values.get(0).toLowerCase();
        int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE;
        switch (op) {
            case "IN_LIST": return values.stream().anyMatch(v -> caseSensitive ? v.equals(value) : v.equalsIgnoreCase(value));
            case "FULL_REGEXP": return Pattern.compile(values.get(0), flags).matcher(value).matches();
            case "PARTIAL_REGEXP": return Pattern.compile(values.get(0), flags).matcher(value).find();
            case "CONTAINS": return a.contains(b);
            case "BEGINS_WITH": return a.startsWith(b);
            case "ENDS_WITH": return a.endsWith(b);
            case "EXACT": case "EQUAL": return compare(a, b) == 0;
            case "LESS_THAN": return compare(a, b) < 0;
            case "LESS_THAN_OR_EQUAL": return compare(a, b) <= 0;
            case "GREATER_THAN": return compare(a, b) > 0;
            case "GREATER_THAN_OR_EQUAL": return compare(a, b) >= 0;
            default: throw new Failure(400, "INVALID_ARGUMENT", "Unsupported match type or operation: " + op, null);
        }
    }

    // ---- helpers ----

    private void checkColumns(List<String> dims, List<String> mets) {
        dims.forEach(d -> check(data.get("columns"), "id", d, "Unknown dimension(s): " + d));
        mets.forEach(m -> check(data.get("columns"), "id", m, "Unknown metric(s): " + m));
    }

    private static void check(JsonNode list, String key, String name, String message) {
        if (find(list, key, name) == null) {
            throw new Failure(400, "INVALID_ARGUMENT", message, "badRequest");
        }
    }

    private static JsonNode find(JsonNode list, String key, String value) {
        for (JsonNode x : list) {
            if (x.path(key).asText().equals(value)) {
                return x;
            }
        }
        return null;
    }

    private String dataType(String metric) {
        JsonNode column = find(data.get("columns"), "id", metric);
        return column == null ? "INTEGER" : column.at("/attributes/dataType").asText();
    }

    /** Real-time rows: those whose minutesAgo lies in the range. */
    private static Range minutes(String from, String to) {
        return new Range("minutesAgo", from, to, "0");
    }

    /** The field of the data rows: the name without its "ga:" or "rt:" prefix. */
    private static String field(String name) {
        return name.replaceFirst("^(ga|rt):", "");
    }

    /** A date as yyyyMMdd, from yyyy-MM-dd, today, yesterday or NdaysAgo. */
    private static String date(String text) {
        Matcher m = Pattern.compile("(\\d+)daysAgo|today|yesterday").matcher(text);
        if (!m.matches()) {
            return text.replace("-", "");
        }
        int days = m.group(1) != null ? Integer.parseInt(m.group(1)) : text.equals("yesterday") ? 1 : 0;
        return LocalDate.now().minusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** Numbers by value when both are numbers, else text; null first. */
    private static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException | NullPointerException ex) {
            return a == null || b == null ? (a == null ? 0 : 1) - (b == null ? 0 : 1) : a.compareTo(b);
        }
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** The count items from the offset, as far as the list goes. */
    private static <T> List<T> slice(List<T> list, int offset, int count) {
        return list.subList(Math.min(Math.max(offset, 0), list.size()), Math.min(list.size(), Math.max(offset, 0) + count));
    }

    private static List<String> texts(JsonNode list, String key) {
        List<String> out = new ArrayList<>();
        list.forEach(x -> out.add(key == null ? x.asText() : x.path(key).asText()));
        return out;
    }

    private static List<String> list(String text) {
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(text.split(",")));
    }

    private static String required(Map<String, String> q, String name) {
        if (!q.containsKey(name)) {
            throw new Failure(400, "INVALID_ARGUMENT", "Required parameter: " + name, "required");
        }
        return q.get(name);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return q;
    }
}
