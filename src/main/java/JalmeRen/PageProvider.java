package JalmeRen;

import java.util.*;

public interface PageProvider {
    void setNextPage(String p0) throws ApiException;
}
