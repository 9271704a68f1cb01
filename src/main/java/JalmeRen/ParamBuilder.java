/*
 * Builds one Jackson object tree from path/value pairs and renders it as JSON. add walks the path
 * below its first step, creating objects and arrays as it goes, and stores the value as a string
 * at the last step. Later paths reuse the nodes that earlier ones created.
 */
package JalmeRen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Collects request parameters given as JSON paths into one JSON document. The first path step
 * names the document itself; "name[i]" steps are array elements. Example: "/json/a/b[0]/c" = "x"
 * gives {"a":{"b":[{"c":"x"}]}}. toString() gives the document, or "" when nothing was added.
 */
public class ParamBuilder {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final ObjectNode root = MAPPER.createObjectNode();

    public ParamBuilder() {
    }

    public void add(String path, String value, ParamKind kind) throws FunctionException {
        // Leading and trailing slashes are dropped, and runs of slashes split only once:
        // "//json//a/" gives the steps json and a.
        String[] steps = path.replaceAll("^/+|/+$", "").split("/+");
        // A path needs the root step plus at least one key.
        if (steps.length < 2) {
            throw new FunctionException("500", "Invalid JSON path: " + path + ".");
        }
        JsonNode node = root;
        // Starts at 1 because step 0 only names the document.
        for (int i = 1; i < steps.length; i++) {
            String step = steps[i];
            int bracket = step.indexOf('[');
            String name = bracket < 0 ? step : step.substring(0, bracket);
            boolean last = i == steps.length - 1;
            if (bracket < 0) {
                if (last) {
                    ((ObjectNode) node).put(name, value);
                } else {
                    node = child((ObjectNode) node, name);
                }
                continue;
            }
            int index = Integer.parseInt(step.substring(bracket + 1, step.indexOf(']', bracket)));
            ArrayNode array = ((ObjectNode) node).has(name) ? (ArrayNode) node.get(name) : ((ObjectNode) node).putArray(name);
            // Arrays are padded with empty objects up to the index: b[2] on a new array adds three
            // objects, and the last step then replaces the element at the index with the value.
            while (array.size() <= index) {
                array.addObject();
            }
            if (last) {
                array.set(index, value);
            } else {
                node = array.get(index);
            }
        }
    }

    private static ObjectNode child(ObjectNode parent, String name) {
        return parent.has(name) ? (ObjectNode) parent.get(name) : parent.putObject(name);
    }

    @Override
    public String toString() {
        // An empty root gives "" rather than {}.
        return root.isEmpty() ? "" : root.toString();
    }
}
