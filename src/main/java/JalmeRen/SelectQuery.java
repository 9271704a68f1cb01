package JalmeRen;

import java.util.*;

public interface SelectQuery extends Node {
}
