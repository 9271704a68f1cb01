package JalmeRen;

/** A statement of a table script; running it is visiting it. */
public interface Statement {
    /**
     * Running and visiting are one act; the visitor decides what each statement does.
     */
    void accept(Visitor visitor) throws ApiException;
}
