package JalmeRen;

/** Lists the GA4 account summaries, each with its property summaries. */
public class AccountSummariesOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        get(ctx, GoogleAnalyticsConnector.adminUrl + "accountSummaries?" + paging(ctx), "accountSummaries");
    }
}
