/*
 * Names the three ways a point can be reported, numbered from 1, each with a display label that
 * toString returns; unlike the other enums here, it has no lookup from number to constant.
 */
package com.cyvalix.agent.controller;

public enum CyvalixPointType {

    PERIODIC(1,"Periodic"),
    SUBSCRIBED(2,"Subscribed"),
    EVENT(3,"Event"),
    ;

    private int value;
    private String typeString;

    CyvalixPointType(int value, String typeString) {
        this.value = value;
        this.typeString = typeString;
    }

    public String asString() {
        return typeString;
    }

    public int asInt() {
        return value;
    }

    @Override
    public String toString() {
        return typeString;
    }
}
