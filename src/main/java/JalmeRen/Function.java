package JalmeRen;

/** A SQL function: the evaluated arguments in, the value out. */
public interface Function {
    /**
     * Arguments arrive already evaluated to text, in call order.
     */
    String evaluate(String[] params) throws FunctionException;
}
