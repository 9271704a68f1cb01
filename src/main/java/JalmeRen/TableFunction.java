package JalmeRen;

/** A function that runs in a request context and pushes its results there, such as CreateSchema. */
public interface TableFunction {
    void close(RequestContext context) throws ApiException;
    void execute(RequestContext context) throws ApiException;
    String getPrefix();
}
