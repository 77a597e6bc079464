/*
 * Holds an immutable column, operator and value triple; the value is kept as a plain Object, e.g.
 * an int instance number with EQUALS, as BacnetUtil builds it.
 */
package com.cyvalix.agent.sqllite;

import com.cyvalix.agent.utilities.CyvalixColumn;

/**
 * One "column operator value" condition for the query builders.
 */
public class Condition {

    private final CyvalixColumn column;
    private final Operator operator;
    private final Object value;

    public Condition(CyvalixColumn column, Operator operator, Object value) {
        this.column = column;
        this.operator = operator;
        this.value = value;
    }

    public CyvalixColumn getColumn() {
        return column;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }
}
