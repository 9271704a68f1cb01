package JalmeRen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The base of a query operation: its request context and the record over that context's inputs. */
public class BaseQuery {
    public BaseQuery() { }
    public static final String ATTR_DIMENSION = ColumnAttribute.DIMENSION;
    public static final String ATTR_HIDDEN = "other:hidden";
    public RequestContext requestContext;
    public ResultRecord resultRecord;
    public void initialize(RequestContext context) throws ApiException {
        requestContext = context;
        resultRecord = new ResultRecord(context.getInputs());
    }

    /**
     * The GA4 property to report on when neither the WHERE nor the connection names one: the first
     * property of the account summaries listing.
     */
    public String resolvePropertyId(RequestContext ctx, ResultRecord record) throws ApiException {
        String found = firstValue(ctx, record, new AccountSummariesOperation(), "googleanalyticsAccountSummariesList", "propertySummaries");
        Matcher m = Pattern.compile("properties/(\\d+)").matcher(found == null ? "" : found);
        return m.find() ? m.group(1) : null;
    }

    /**
     * The Universal Analytics profiles to report on: the WHERE's or the connection's "Profile", else
     * the table's default profile, else the first profile of the profiles listing.
     */
    public String resolveProfileId(RequestContext ctx, ResultRecord record) throws ApiException {
        String profile = StringUtils.defaultIfEmpty(record.get("Profile"), record.get("Default_Profile"));
        if (!StringUtils.isEmpty(profile)) {
          return profile;
        }
        return firstValue(ctx, record, new ProfilesOperation(), "googleanalyticsProfilesList", "id");
    }

    /** Runs a listing over the record and returns the given field of its first row (or null). */
    private String firstValue(RequestContext ctx, ResultRecord record, OperationHandler listing, String operation, String field) throws ApiException {
        ResultRecord inputs = new ResultRecord(record);
        inputs.set("service", "management");
        inputs.set("operation", operation);
        // The listing starts at its first page, not at the report's.
        inputs.set("nextLink", "");
        inputs.set("nextPageToken", "");
        List<String> values = new ArrayList<String>();
        listing.open(new RequestContext(inputs, ctx.getObjects(), r -> values.add(r.getValue(field))));
        return values.isEmpty() ? null : values.get(0);
    }
}
