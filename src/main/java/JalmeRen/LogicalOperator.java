package JalmeRen;

import java.util.*;

public enum LogicalOperator {
    And, Or, Unknown;
}
