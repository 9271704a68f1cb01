package JalmeRen;

/** An expression of a parsed SQL statement. */
public interface Expression extends Expression2 {
}
