package JalmeRen;

import java.util.*;

public enum FilterKind {
    Where;
}
