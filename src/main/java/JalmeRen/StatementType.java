package JalmeRen;

/** The kind of a parsed SQL statement. */
public enum StatementType {
    /**
     * OTHER stands for every statement that is neither a SELECT nor an EXEC.
     */
    SELECT, EXEC, OTHER;
}
