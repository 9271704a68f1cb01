package JalmeRen;

/** A reference to a column by name. */
public class ColumnRef extends ExpressionNode {
    public ColumnRef(String name, String text) {
        super(name, text);
    }
}
