package JalmeRen;

import java.util.*;

public class Wildcard extends ExpressionNode {
}
