package JalmeRen;

/** Lists Universal Analytics profiles (views) of a web property (all by default). */
public class ProfilesOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        get(ctx, GoogleAnalyticsConnector.managementUrl + "accounts/" + StringUtils.defaultIfEmpty(ctx.getInput("accountid"), "~all")
                + "/webproperties/" + StringUtils.defaultIfEmpty(ctx.getInput("webpropertyid"), "~all") + "/profiles?" + paging(ctx), "items");
    }
}
