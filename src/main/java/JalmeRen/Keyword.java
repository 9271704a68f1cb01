package JalmeRen;

/** The spellings of one script keyword: plain and with the rsb:, api: and arc: prefixes, all alike. */
public class Keyword {
    private final String[] names;

    public Keyword(String name, String rsbName, String apiName, String arcName) {
        this.names = new String[] { name, rsbName, apiName, arcName };
    }

    public boolean matches(String element) {
        // Any of the four spellings matches.
        return TextUtil.containsItem(names, element, true);
    }

    /** The element's name when it spells this keyword; otherwise the node is not this keyword. */
    public String resolveName(ParseNode node) throws ParseError {
        if (!matches(node.name)) {
            // The error's first argument is the plain spelling, and the message names the api:
            // spelling.
            throw new ParseError(names[0], "The element '" + node.name + "' is not " + names[2] + ".", node);
        }
        return node.name;
    }
}
