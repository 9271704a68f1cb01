/*
 * Fetches the management segments list, with the request's paging parameters added to the query.
 */
package JalmeRen;

/** Lists the Universal Analytics segments. */
public class SegmentsOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        get(ctx, GoogleAnalyticsConnector.managementUrl + "segments?" + paging(ctx), "items");
    }
}
