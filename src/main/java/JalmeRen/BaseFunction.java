package JalmeRen;

/** Base of the SQL functions. */
public class BaseFunction {
}
