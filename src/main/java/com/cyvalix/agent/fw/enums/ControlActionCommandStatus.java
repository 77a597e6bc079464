/*
 * Lists the two outcomes of a control action command, each carrying a name and a numeric code.
 */
package com.cyvalix.agent.fw.enums;

public enum ControlActionCommandStatus {
    FAILED("Failed", 5),
    SUCCESS("Success", 6),
    ;

    private String name;
    private int value;

    public int getValue() {
        return value;
    }

    ControlActionCommandStatus(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
