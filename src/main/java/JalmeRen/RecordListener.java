package JalmeRen;

/** Receives each record an operation pushes. */
public interface RecordListener {
    /**
     * Called with each pushed record; it may throw ApiException to report a failure.
     */
    void processResult(ResultRecord record) throws ApiException;
}
