package JalmeRen;

/** The clause a filter comes from. */
public enum FilterKind {
    Where;
}
