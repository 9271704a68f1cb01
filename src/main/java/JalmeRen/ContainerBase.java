package JalmeRen;

import java.util.*;

/** A container of child nodes with named attributes. */
public class ContainerBase {
    private final List<Node> children = new ArrayList<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public ContainerBase() {
    }

    public void addChild(Node child) {
        children.add(child);
    }

    /** Copies every attribute of the source into this container. */
    public void copyAttributes(ContainerBase source) {
        attributes.putAll(source.attributes);
    }

    public List<Node> getChildren() {
        return children;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
