/*
 * Builds the userActivity search body from the request inputs and posts it to the reporting
 * address: the view, the client as a CLIENT_ID user, and the date range.
 */
package JalmeRen;

/** Searches one client's sessions and activities (Universal Analytics reporting v4). */
public class UserActivityOperation extends ApiOperation {
    @Override
    public void open(RequestContext ctx) throws ApiException {
        com.fasterxml.jackson.databind.node.ObjectNode body = ReportingOperation.JSON.createObjectNode();
        // Strips the ga: prefix, so ga:123 becomes the bare view id 123.
        body.put("viewId", StringUtils.replace(ctx.getInput("profileid"), "ga:", ""));
        body.putObject("user").put("type", "CLIENT_ID").put("userId", ctx.getInput("clientId"));
        body.putObject("dateRange").put("startDate", ctx.getInput("startdate")).put("endDate", ctx.getInput("enddate"));
        post(ctx, reportingUrl + "userActivity:search", body.toString());
    }
}
