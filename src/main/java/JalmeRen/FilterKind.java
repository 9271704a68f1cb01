package JalmeRen;

/** The clause a filter, or an aggregate left to the returned rows, comes from. */
public enum FilterKind {
    /**
     * The constants keep this exact case, so valueOf("WHERE") fails.
     */
    Where, Select;
}
