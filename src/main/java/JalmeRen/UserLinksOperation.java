package JalmeRen;

/**
 * Lists a GA4 property's userLinks, googleAdsLinks, firebaseLinks or dataStreams: the collection
 * is the operation's name after "googleanalytics".
 */
public class UserLinksOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        // The operation name must begin with "googleanalytics": "googleanalyticsdataStreams" gives
        // "dataStreams".
        String collection = ctx.getInput("operation").substring("googleanalytics".length());
        // An explicit parent wins; otherwise it is "properties/" plus the property id.
        String parent = StringUtils.defaultIfEmpty(ctx.getInput("parent"), "properties/" + ctx.getInput("propertyid"));
        get(ctx, GoogleAnalyticsConnector.adminUrl + parent + "/" + collection + "?" + paging(ctx), collection);
    }
}
