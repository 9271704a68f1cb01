package JalmeRen;

/** Runs a real-time report: GA4 runRealtimeReport, or Universal Analytics v3 data/realtime. */
public class RealTimeOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        if (isGa4(ctx)) {
            // Date ranges are left out of the real-time body.
            post(ctx, GoogleAnalyticsConnector.dataUrl + "properties/" + ctx.getInput("propertyid") + ":runRealtimeReport",
                    ReportingOperation.ga4Body(ctx, false).toString());
        } else {
            // The query prefixes every name with "ga:"; real-time names start with "rt:".
            for (String list : new String[] { "metrics", "dimensions" }) {
                // For example, "ga:rt:activeUsers" becomes "rt:activeUsers"; names without "rt:"
                // keep "ga:". The result is written back into the inputs, so later reads see it.
                ctx.getInputs().set(list, StringUtils.replace(ctx.getInput(list), "ga:rt:", "rt:"));
            }
            get(ctx, "https://www.googleapis.com/analytics/v3/data/realtime?" + ReportingOperation.v3Query(ctx, false), "rows");
        }
    }
}
