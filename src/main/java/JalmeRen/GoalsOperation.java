package JalmeRen;

/** Lists the Universal Analytics goals of every profile the account filters allow. */
public class GoalsOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        get(ctx, GoogleAnalyticsConnector.managementUrl + "accounts/" + StringUtils.defaultIfEmpty(ctx.getInput("accountid"), "~all")
                + "/webproperties/" + StringUtils.defaultIfEmpty(ctx.getInput("webpropertyid"), "~all") + "/profiles/~all/goals?" + paging(ctx), "items");
    }
}
