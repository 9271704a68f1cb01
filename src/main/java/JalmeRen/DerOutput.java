package JalmeRen;

import java.util.*;

public class DerOutput {
    public DerOutput() { throw new UnsupportedOperationException(); }
    public byte[] toByteArray() { throw new UnsupportedOperationException(); }
    public void wrapWithTag(int p0) { throw new UnsupportedOperationException(); }
    public void write(byte[] p0) { throw new UnsupportedOperationException(); }
}
