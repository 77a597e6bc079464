/*
 * Holds one mutable flag, which starts as true until setIsFinal changes it.
 */
package com.cyvalix.agent.fw.cb.commandcheckpoint;

public class CommandCheckPoint {
    private boolean isFinal = true;

    public boolean isFinal() {
        return isFinal;
    }

    public void setIsFinal(boolean isFinal){
        this.isFinal = isFinal;
    }
}
