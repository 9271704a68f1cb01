package JalmeRen;

/** An operation a table script calls by name: it runs in a request context and pushes its records there. */
public interface OperationHandler {
    /**
     * The name a table script calls the operation by.
     */
    String getName();
    void open(RequestContext context) throws ApiException;
}
