package JalmeRen;

/**
 * What a result set's columns belong to: the table (or stored procedure) a statement read.
 */
public class Parent {
    private final String name;

    /**
     * The name is stored as given, with no check for null or empty.
     */
    public Parent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
