package JalmeRen;

/** A parsed SELECT over one table. */
public interface SelectQuery extends Node {
}
