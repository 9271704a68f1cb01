package JalmeRen;

import java.util.*;

public class ExpressionList<T> implements Expression, Iterable<T> {
    public T get(int p0) throws FunctionException { throw new UnsupportedOperationException(); }
    public Expression[] getItems() throws ApiException { throw new UnsupportedOperationException(); }
    public int size() throws FunctionException { throw new UnsupportedOperationException(); }
    public Iterator<T> iterator() { throw new UnsupportedOperationException(); }
}
