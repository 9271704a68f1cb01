package JalmeRen;

import java.util.*;

public class ColumnRef extends ExpressionNode {
}
