package JalmeRen;

/**
 * Lists the dimensions and metrics: a GA4 property's metadata (property 0, the ones common to
 * every property, when none is set), or the Universal Analytics columns metadata.
 */
public class MetadataOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        // An empty propertyid becomes property 0. The path argument is "" for GA4 and "items" for
        // the Universal Analytics columns list.
        if (isGa4(ctx)) {
            get(ctx, GoogleAnalyticsConnector.dataUrl + "properties/" + StringUtils.defaultIfEmpty(ctx.getInput("propertyid"), "0") + "/metadata", "");
        } else {
            get(ctx, "https://www.googleapis.com/analytics/v3/metadata/ga/columns", "items");
        }
    }
}
