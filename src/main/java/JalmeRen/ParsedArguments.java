package JalmeRen;

import java.util.*;

public class ParsedArguments {
    public String getOptionValue(String p0) throws Exception { throw new UnsupportedOperationException(); }
    public boolean hasOption(String p0) throws Exception { throw new UnsupportedOperationException(); }
}
