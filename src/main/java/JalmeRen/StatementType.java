package JalmeRen;

import java.util.*;

public enum StatementType {
    SELECT;
}
