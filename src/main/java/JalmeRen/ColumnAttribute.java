package JalmeRen;

/** The names of column attributes, and the base of a table function: its context, connection and settings. */
public class ColumnAttribute {
    public ColumnAttribute() { }
    public static final String DIMENSION = "other:dimension";
    public static final String INTERNAL = "other:internalcolumn";
    public static final String LIST_VALUE = "other:listvalue";
    public ConnectionHolder connection;
    public ResultRecord connectionSettings;
    public RequestContext requestContext;
    public void initialize(RequestContext context) throws ApiException {
        requestContext = context;
        connection = (ConnectionHolder) context.getObject("connection");
        connectionSettings = connection.toRecord();
    }
}
