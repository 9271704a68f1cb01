package JalmeRen;

/** Names the function that raised an error. */
public class EvalContext {
    public static Object contextOf(Object function) {
        // The function must not be null; the code is its class's simple name.
        return function.getClass().getSimpleName();
    }
}
