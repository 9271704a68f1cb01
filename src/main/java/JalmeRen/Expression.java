package JalmeRen;

import java.util.*;

public interface Expression extends Expression2 {
}
