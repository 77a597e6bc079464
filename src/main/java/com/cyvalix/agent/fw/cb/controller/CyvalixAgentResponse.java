/*
 * Base for the results that command callbacks return. It carries a controller type, a checkpoint
 * object and an integer failure value, and each subclass turns them into JSON through toJSON. The
 * controller type can be given at construction or set later through its setter.
 */
package com.cyvalix.agent.fw.cb.controller;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;

import org.json.simple.JSONObject;

public abstract class CyvalixAgentResponse {

    protected CyvalixControllerType controllerType;
    /**
     * Each response starts with its own new checkpoint unless another one is set.
     */
    protected CommandCheckPoint commandCheckPoint = new CommandCheckPoint();
    protected int failure;

    protected CyvalixAgentResponse () {}
    protected CyvalixAgentResponse (CyvalixControllerType controllerType) {
        this.controllerType = controllerType;
    }
    public void setControllerType(CyvalixControllerType cyvalixControllerType){
        this.controllerType =  cyvalixControllerType;
    }
    public int getFailure() {
        return failure;
    }

    public CommandCheckPoint getCommandCheckPoint() {
        return commandCheckPoint;
    }

    public void setCommandCheckPoint(CommandCheckPoint commandCheckPoint) {
        this.commandCheckPoint = commandCheckPoint;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public abstract JSONObject toJSON();

    public CyvalixControllerType getControllerType() {
        return controllerType;
    }
}
