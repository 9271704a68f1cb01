package JalmeRen;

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
    public String resolveProfileId(RequestContext p0, ResultRecord p1) throws ApiException { throw new UnsupportedOperationException(); }
    public String resolvePropertyId(RequestContext p0, ResultRecord p1) throws ApiException { throw new UnsupportedOperationException(); }
}
