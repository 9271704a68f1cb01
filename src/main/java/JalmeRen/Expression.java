package JalmeRen;

/** Root of the SQL expression tree: an expression of a parsed SQL statement. */
public interface Expression {
}
