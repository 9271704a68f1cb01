package JalmeRen;

/** Thrown by api:break; the enclosing api:call catches it and ends its loop. */
public class BreakSignal extends RuntimeException {
    private final ParseNode node;

    public BreakSignal(ParseNode node) {
        super("api:break", null, false, false);
        this.node = node;
    }

    public ParseNode getNode() {
        return node;
    }
}
