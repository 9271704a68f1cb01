package JalmeRen;

/** A constant: its value as text (null for NULL) and its SQL text. */
public class Literal extends ExpressionNode {
    private final String value;

    public Literal(String value, String text) {
        // Both ExpressionNode arguments get the SQL text.
        super(text, text);
        this.value = value;
    }

    public Literal.Value getLiteralValue() throws FunctionException {
        return new Value(value);
    }

    public String getValue() throws FunctionException {
        return value;
    }

    /** The value of a literal, formatted on demand. */
    public static class Value {
        private final String value;

        public Value(String value) {
            this.value = value;
        }

        /** The value read as a date and formatted with a java.time pattern; a null pattern gives the value as it is. */
        public String format(String pattern) throws FunctionException {
            // The value is read as a date only when a pattern is given. With a null pattern, any
            // text, NULL included, comes back unchanged.
            return pattern == null ? value : DateValue.parse(value).format(pattern);
        }
    }
}
