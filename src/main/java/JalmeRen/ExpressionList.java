package JalmeRen;

import java.util.*;

/** An ordered list of expressions (IN lists, function arguments) or of ORDER BY items. */
public class ExpressionList<T> implements Expression, Iterable<T> {
    private final List<T> items;

    public ExpressionList(List<T> items) {
        // This copies the list, so later changes to the caller's list do not show here.
        this.items = new ArrayList<>(items);
    }

    public T get(int index) throws FunctionException {
        return items.get(index);
    }

    /** The items as expressions; only for lists of expressions. */
    public Expression[] getItems() throws ApiException {
        // Throws ArrayStoreException if an item is not an Expression.
        return items.toArray(new Expression[0]);
    }

    public int size() throws FunctionException {
        return items.size();
    }

    public Iterator<T> iterator() {
        // Read-only, so remove() on this iterator throws UnsupportedOperationException.
        return Collections.unmodifiableList(items).iterator();
    }
}
