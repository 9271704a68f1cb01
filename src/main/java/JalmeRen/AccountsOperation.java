package JalmeRen;

/** Lists the accounts: GA4 admin accounts, or Universal Analytics management accounts. */
public class AccountsOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        if (isGa4(ctx)) {
            get(ctx, GoogleAnalyticsConnector.adminUrl + "accounts?" + paging(ctx), "accounts");
        } else {
            get(ctx, GoogleAnalyticsConnector.managementUrl + "accounts?" + paging(ctx), "items");
        }
    }
}
