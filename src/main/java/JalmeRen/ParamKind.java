package JalmeRen;

import java.util.*;

public enum ParamKind {
    JSON_PATH;
}
