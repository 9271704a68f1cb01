package JalmeRen;

/** Lists Universal Analytics web properties of an account (all accounts by default). */
public class WebPropertiesOperation extends ApiOperation {
    /**
     * An empty or null account id lists under "~all".
     */
    @Override
    public void open(RequestContext ctx) throws ApiException {
        get(ctx, GoogleAnalyticsConnector.managementUrl + "accounts/" + StringUtils.defaultIfEmpty(ctx.getInput("accountid"), "~all")
                + "/webproperties?" + paging(ctx), "items");
    }
}
