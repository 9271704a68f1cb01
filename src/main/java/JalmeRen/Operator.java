package JalmeRen;

import java.util.*;

public enum Operator {
    BIGGER, BIGGER_EQUAL, CONTAINS, EQUAL, IN, IS, LIKE, NOT_EQUAL, SMALLER, SMALLER_EQUAL;
}
