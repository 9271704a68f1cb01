package JalmeRen;

/**
 * Lists GA4 properties: one property by the query's "id" filter, else the properties of the
 * "parent" filter's account.
 */
public class PropertiesOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        GaRequestBuilder builder = (GaRequestBuilder) ((StateStore) ctx.getObject("statestore")).get("attrBuilder");
        FilterEntry id = builder.getFilters().get("id");
        // An "id" filter wins: the "parent" filter is then ignored and no paging is added.
        if (id != null) {
            get(ctx, GoogleAnalyticsConnector.adminUrl + "properties/" + encode(id.getValue()), "");
            return;
        }
        FilterEntry parent = builder.getFilters().get("parent");
        // Without a parent filter, the list call carries only the paging parameters.
        String filter = parent == null ? "" : "filter=" + encode("parent:" + parent.getValue()) + "&";
        get(ctx, GoogleAnalyticsConnector.adminUrl + "properties?" + filter + paging(ctx), "properties");
    }
}
