package JalmeRen;

import java.util.*;

public interface BooleanExpression extends Expression {
}
