package JalmeRen;

/** Direction of one ORDER BY item. */
public enum SortDirection {
    /**
     * The constant names are Asc and Desc, mixed case, not upper case.
     */
    Asc, Desc;
}
