package JalmeRen;

import java.util.*;

public interface Expression2 {
}
