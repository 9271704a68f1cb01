package JalmeRen;

/** A condition: a comparison, AND/OR, or NOT. */
public interface BooleanExpression extends Expression {
}
