package JalmeRen;

/** A source of report requests that holds resources until it is disposed. */
public interface ReportSource {
    /**
     * May throw any exception while releasing, so callers must handle Exception.
     */
    void dispose() throws Exception;
}
