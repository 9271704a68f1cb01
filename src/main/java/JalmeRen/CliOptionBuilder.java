package JalmeRen;

import java.util.*;

public class CliOptionBuilder {
    public CliOptionBuilder() throws ApiException { throw new UnsupportedOperationException(); }
    public Object create() throws ApiException { throw new UnsupportedOperationException(); }
    public Object createWithShortName(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public CliOptionBuilder hasArg() throws ApiException { throw new UnsupportedOperationException(); }
    public CliOptionBuilder hasOptionalArg() throws ApiException { throw new UnsupportedOperationException(); }
    public CliOptionBuilder withArgName(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public CliOptionBuilder withDescription(String p0) throws ApiException { throw new UnsupportedOperationException(); }
    public CliOptionBuilder withLongOpt(String p0) throws ApiException { throw new UnsupportedOperationException(); }
}
