package JalmeRen;

import java.util.*;

public enum SortDirection {
    Asc;
}
