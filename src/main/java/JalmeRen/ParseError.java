package JalmeRen;

/** A table script that cannot be read: the code, the message and the node where it failed. */
public class ParseError extends Exception {
    private final ParseNode node;

    public ParseError(String code, String message, ParseNode node) {
        // The message reads "code: message"; the code is not kept anywhere else.
        super(code + ": " + message);
        this.node = node;
    }

    public ParseNode getNode() {
        return node;
    }
}
