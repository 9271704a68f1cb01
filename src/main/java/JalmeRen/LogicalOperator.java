package JalmeRen;

/** Operator joining two conditions; Unknown stands for "not inside an AND or OR". */
public enum LogicalOperator {
    /**
     * Unknown is never written as SQL; it only marks the absence of a join.
     */
    And, Or, Unknown;
}
