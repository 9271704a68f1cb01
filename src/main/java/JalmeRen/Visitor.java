package JalmeRen;

import java.util.*;

public interface Visitor {
    void enter(Statement2 p0) throws ApiException;
    void leave(Statement2 p0) throws ApiException;
    void setPosition(Object p0) throws ApiException;
}
