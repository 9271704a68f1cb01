package JalmeRen;

/** Root of the SQL expression tree. */
public interface Expression2 {
}
