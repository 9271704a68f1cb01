package JalmeRen;

import java.util.*;

public class RemotingStopper {
    public RemotingStopper() throws Exception { throw new UnsupportedOperationException(); }
    public void printHelp(String p0, OptionList p1) throws Exception { throw new UnsupportedOperationException(); }
}
