package JalmeRen;

import java.util.*;

public interface ReportSource {
    void dispose() throws Exception;
}
