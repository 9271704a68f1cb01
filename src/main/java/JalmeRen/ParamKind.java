package JalmeRen;

/** How ParamBuilder reads a parameter name: JSON_PATH is a "/root/a/b[0]/c" path into one JSON document. */
public enum ParamKind {
    /**
     * Paths of this kind start with the document's own name, which ParamBuilder drops.
     */
    JSON_PATH;
}
