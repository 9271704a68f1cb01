package JalmeRen;

import java.util.*;

public class ContainerBase {
    public ContainerBase() { throw new UnsupportedOperationException(); }
    public void addChild(Node p0) { throw new UnsupportedOperationException(); }
    public void copyAttributes(ContainerBase p0) { throw new UnsupportedOperationException(); }
    public List<Node> getChildren() { throw new UnsupportedOperationException(); }
}
