package com.cyvalix.agent.sqllite;

/**
 * Comparison operators of the query builders, with their SQL text.
 */
public enum Operator {
    /**
     * getOperator gives the SQL text that goes between the column and the value; LESSER_THAN, for
     * example, gives "<".
     */
    EQUALS("="),
    NOT_EQUALS("!="),
    GREATER_THAN(">"),
    LESSER_THAN("<"),
    IN("IN");

    private final String operator;

    Operator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }
}
