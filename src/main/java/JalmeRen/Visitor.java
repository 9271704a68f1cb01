package JalmeRen;

/** What runs a table script's statements: told of each statement on entering and leaving it, and where it stands. */
public interface Visitor {
    /**
     * Calls for one statement come in pairs, enter before leave.
     */
    void enter(Statement statement) throws ApiException;
    void leave(Statement statement) throws ApiException;
    void setPosition(Object position) throws ApiException;
}
