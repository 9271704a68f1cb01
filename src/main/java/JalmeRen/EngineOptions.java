package JalmeRen;

import java.util.*;

public interface EngineOptions {
    void setMultithreansBool(boolean p0);
    void setSocksProtocolNameStr(String p0);
}
