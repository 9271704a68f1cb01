package JalmeRen;

/** Operator of a comparison in a WHERE clause. */
public enum Operator {
    /**
     * getSymbol gives each operator as SQL writes it, keywords included.
     */
    BIGGER(">"), BIGGER_EQUAL(">="), CONTAINS("CONTAINS"), EQUAL("="), IN("IN"), IS("IS"), LIKE("LIKE"),
    NOT_EQUAL("<>"), SMALLER("<"), SMALLER_EQUAL("<=");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    /** The operator as SQL writes it, for example ">=" or "LIKE". */
    public String getSymbol() {
        return symbol;
    }
}
