package JalmeRen;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Base of the operations: each sets the request address (the "url" input) and body in its
 * context and runs the request through a GoogleAnalyticsConnector, which pushes the records.
 */
public abstract class ApiOperation implements OperationHandler {
    /** Universal Analytics reporting API v4. */
    public static String reportingUrl = "https://analyticsreporting.googleapis.com/v4/";

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    protected static boolean isGa4(RequestContext ctx) {
        return StringUtils.equalsIgnoreCase(ctx.getInput("schema"), GoogleAnalyticsConnector.ga4Schema);
    }

    protected static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The GA4 page size and token, or the Universal Analytics ones, as query parameters. */
    protected static String paging(RequestContext ctx) {
        String size = StringUtils.defaultIfEmpty(ctx.getInput("maxresults"), "1000");
        String token = ctx.getInput("nextPageToken");
        if (isGa4(ctx)) {
            return "pageSize=" + size + (StringUtils.isEmpty(token) ? "" : "&pageToken=" + encode(token));
        }
        return "max-results=" + size;
    }

    /** Sends a GET; a Universal Analytics nextLink, when the query carries one, replaces the address. */
    protected static void get(RequestContext ctx, String url, String collection) throws ApiException {
        String nextLink = ctx.getInput("nextLink");
        ctx.getInputs().set("url", !isGa4(ctx) && !StringUtils.isEmpty(nextLink) ? nextLink : url);
        new GoogleAnalyticsConnector().runQuery(ctx, "GET", collection);
    }

    protected static void post(RequestContext ctx, String url, String body) throws ApiException {
        ctx.getInputs().set("url", url);
        new GoogleAnalyticsConnector().executeRequest(ctx, "POST", body, "");
    }
}
