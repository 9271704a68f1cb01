/*
 * Builds and sends a report request to one of three Analytics APIs, chosen in open: GA4 when isGa4
 * holds, else v3 when the apiversion input is "v3", else v4 batchGet. Every part of the request is
 * read from the context's string inputs, and a part whose input is empty is left out. ga4Body and
 * v3Query are package-level so the real-time operation can reuse them, passing false to skip the
 * date ranges it does not take. Request bodies are Jackson trees from one shared ObjectMapper.
 */
package JalmeRen;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Runs a report: GA4 runReport, Universal Analytics v3 data/ga, or Universal Analytics v4
 * reports:batchGet, from the inputs the query set (dimensions, metrics, filters, date ranges,
 * sort, page size and the paging token).
 */
public class ReportingOperation extends ApiOperation {
    /**
     * Also parses the filter JSON in putFilter.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    @Override
    public void open(RequestContext ctx) throws ApiException {
        if (isGa4(ctx)) {
            ObjectNode body = ga4Body(ctx, true);
            // GA4 pages by offset: the SQL OFFSET ("startindex") plus the token's "offset|page size".
            String[] token = StringUtils.splitList(ctx.getInput("rows@next"), true, "|");
            // Example: startindex 100 and a token "50|10" give offset 150; a missing or
            // non-numeric part counts as 0.
            body.put("offset", StringUtils.toIntOrDefault(ctx.getInput("startindex"), 0)
                    + (token.length > 0 ? StringUtils.toIntOrDefault(token[0], 0) : 0));
            post(ctx, GoogleAnalyticsConnector.dataUrl + "properties/" + ctx.getInput("propertyid") + ":runReport", body.toString());
        } else if (StringUtils.equalsIgnoreCase(ctx.getInput("apiversion"), "v3")) {
            get(ctx, "https://www.googleapis.com/analytics/v3/data/ga?" + v3Query(ctx, true), "rows");
        } else {
            post(ctx, reportingUrl + "reports:batchGet", v4Body(ctx).toString());
        }
    }

    /** The GA4 request: date ranges (with them), dimensions, metrics, filters, order and limit. */
    static ObjectNode ga4Body(RequestContext ctx, boolean dateRanges) throws ApiException {
        ObjectNode body = JSON.createObjectNode();
        if (dateRanges) {
            // One range per value of the startdate input, paired by index with the enddate value
            // at the same position.
            ArrayNode ranges = body.putArray("dateRanges");
            for (int i = 0; i < ctx.getInputCount("startdate"); i++) {
                ranges.addObject().put("startDate", ctx.getInputAt("startdate", i)).put("endDate", ctx.getInputAt("enddate", i));
            }
        }
        // withArray creates the array on first use, so no dimensions key is written when the list
        // is empty.
        for (String name : StringUtils.splitList(ctx.getInput("dimensions"), true, ",")) {
            body.withArray("dimensions").addObject().put("name", name);
        }
        for (String name : StringUtils.splitList(ctx.getInput("metrics"), true, ",")) {
            body.withArray("metrics").addObject().put("name", name);
        }
        putFilter(body, "dimensionFilter", ctx.getInput("dimensionfilter"));
        putFilter(body, "metricFilter", ctx.getInput("metricfilter"));
        // The sort reads "dimensions,-a,b" or "metrics,-x": the kind, then the keys, "-" for descending.
        String[] sort = StringUtils.splitList(ctx.getInput("sort"), true, ",");
        // Index 0 is the kind, so a sort of just "metrics" writes no orderBys; any kind other than
        // "metrics" is treated as dimensions. "metrics,-sessions" gives one metric order on
        // sessions with desc true.
        for (int i = 1; i < sort.length; i++) {
            boolean desc = sort[i].startsWith("-");
            String name = desc ? sort[i].substring(1) : sort[i];
            ObjectNode order = body.withArray("orderBys").addObject();
            if (sort[0].equals("metrics")) {
                order.putObject("metric").put("metricName", name);
            } else {
                order.putObject("dimension").put("dimensionName", name);
            }
            order.put("desc", desc);
        }
        // Defaults to 10000 rows when maxresults is empty or not a number.
        body.put("limit", StringUtils.toIntOrDefault(ctx.getInput("maxresults"), 10000));
        return body;
    }

    private static void putFilter(ObjectNode body, String name, String json) throws ApiException {
        // An empty input, or one that is "{}" once all whitespace is removed, means no filter and
        // writes no key.
        if (StringUtils.isEmpty(json) || json.replaceAll("\\s", "").equals("{}")) {
            return;
        }
        try {
            body.set(name, JSON.readTree(json));
        } catch (Exception e) {
            throw new ApiException("500", "The " + name + " is not valid JSON: " + json);
        }
    }

    /** The v3 data query string: profile, dates, metrics, dimensions, filters, segment, sort and paging. */
    static String v3Query(RequestContext ctx, boolean dates) {
        StringBuilder q = new StringBuilder("ids=" + encode(ctx.getInput("profileid")));
        if (dates) {
            // v3 takes the dates as yyyy-MM-dd or relative ("7daysAgo"); yyyyMMdd is written back with dashes.
            q.append("&start-date=").append(encode(v3Date(ctx.getInput("startdate"))));
            q.append("&end-date=").append(encode(v3Date(ctx.getInput("enddate"))));
        }
        q.append("&metrics=").append(encode(ctx.getInput("metrics")));
        // Each entry is "parameter:input"; a single part is both. "filters:filter" reads the
        // filter input and writes &filters=, and empty inputs add nothing.
        for (String name : new String[] { "dimensions", "filters:filter", "segment", "sort", "samplingLevel:samplinglevel" }) {
            String[] key = name.split(":");
            String value = ctx.getInput(key[key.length - 1]);
            if (!StringUtils.isEmpty(value)) {
                q.append('&').append(key[0]).append('=').append(encode(value));
            }
        }
        // The row count defaults to 1000 and, like start-index, is appended without URL encoding.
        q.append("&max-results=").append(StringUtils.defaultIfEmpty(ctx.getInput("maxresults"), "1000"));
        if (!StringUtils.isEmpty(ctx.getInput("startindex"))) {
            q.append("&start-index=").append(ctx.getInput("startindex"));
        }
        return q.toString();
    }

    private static String v3Date(String date) {
        // Eight digits are split 4-2-2 with dashes; relative forms pass through unchanged and null
        // stays null.
        return date != null && date.matches("\\d{8}") ? date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6) : date;
    }

    /** The v4 batchGet request: one report with date ranges or cohorts, sampling and the page token. */
    private static ObjectNode v4Body(RequestContext ctx) {
        ObjectNode body = JSON.createObjectNode();
        ObjectNode report = body.putArray("reportRequests").addObject();
        // The v4 view id is the profile id with every "ga:" removed.
        report.put("viewId", StringUtils.replace(ctx.getInput("profileid"), "ga:", ""));
        String[] cohortTypes = StringUtils.splitList(ctx.getInput("cohorttypes"), true, ",");
        // Cohorts replace date ranges. Starts and ends pair by index up to the shorter list, and
        // the last cohort type repeats when there are fewer types, so one type with three start
        // dates gives three cohorts of that type named cohort 1 to cohort 3.
        if (cohortTypes.length > 0) {
            String[] starts = StringUtils.splitList(ctx.getInput("cohortstartdates"), true, ",");
            String[] ends = StringUtils.splitList(ctx.getInput("cohortenddates"), true, ",");
            ArrayNode cohorts = report.putObject("cohortGroup").putArray("cohorts");
            for (int i = 0; i < starts.length && i < ends.length; i++) {
                ObjectNode cohort = cohorts.addObject().put("name", "cohort " + (i + 1)).put("type", cohortTypes[Math.min(i, cohortTypes.length - 1)]);
                cohort.putObject("dateRange").put("startDate", starts[i]).put("endDate", ends[i]);
            }
        } else {
            ArrayNode ranges = report.putArray("dateRanges");
            for (int i = 0; i < ctx.getInputCount("startdate"); i++) {
                ranges.addObject().put("startDate", ctx.getInputAt("startdate", i)).put("endDate", ctx.getInputAt("enddate", i));
            }
        }
        for (String name : StringUtils.splitList(ctx.getInput("metrics"), true, ",")) {
            report.withArray("metrics").addObject().put("expression", name);
        }
        for (String name : StringUtils.splitList(ctx.getInput("dimensions"), true, ",")) {
            report.withArray("dimensions").addObject().put("name", name);
        }
        if (!StringUtils.isEmpty(ctx.getInput("filter"))) {
            report.put("filtersExpression", ctx.getInput("filter"));
        }
        if (!StringUtils.isEmpty(ctx.getInput("segment"))) {
            report.withArray("segments").addObject().put("segmentId", ctx.getInput("segment"));
        }
        // Unlike the GA4 sort, v4 keys carry no kind prefix: "-ga:sessions" sorts ga:sessions
        // DESCENDING.
        for (String key : StringUtils.splitList(ctx.getInput("sort"), true, ",")) {
            boolean desc = key.startsWith("-");
            report.withArray("orderBys").addObject().put("fieldName", desc ? key.substring(1) : key).put("sortOrder", desc ? "DESCENDING" : "ASCENDING");
        }
        if (!StringUtils.isEmpty(ctx.getInput("samplinglevel"))) {
            report.put("samplingLevel", ctx.getInput("samplinglevel"));
        }
        // Defaults to 1000 when maxresults is empty or not a number.
        report.put("pageSize", StringUtils.toIntOrDefault(ctx.getInput("maxresults"), 1000));
        // The paging token is read from the nextPageToken input and sent only when present.
        if (!StringUtils.isEmpty(ctx.getInput("nextPageToken"))) {
            report.put("pageToken", ctx.getInput("nextPageToken"));
        }
        return body;
    }
}
