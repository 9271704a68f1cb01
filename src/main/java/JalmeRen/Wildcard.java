package JalmeRen;

/** The "*" (or "table.*") of a select list or of COUNT(*). */
public class Wildcard extends ExpressionNode {
    public Wildcard(String text) {
        // The same text is passed as both values of the node.
        super(text, text);
    }
}
