package JalmeRen;

import java.util.*;

public interface BaseSource {
}
