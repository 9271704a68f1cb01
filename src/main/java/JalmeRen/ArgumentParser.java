package JalmeRen;

import java.util.*;

public class ArgumentParser {
    public ArgumentParser() throws Exception { throw new UnsupportedOperationException(); }
    public ParsedArguments parse(OptionList p0, String[] p1) throws Exception { throw new UnsupportedOperationException(); }
}
