/*
 * Extends the shared command checkpoint with two OPC UA values: a continuation point and a list of
 * object node ids. Plain getters and setters store and return them as given, with no copying or
 * checks, so a caller's later changes to the list are visible here.
 */
package com.cyvalix.agent.commandcheckpoint;

import com.cyvalix.agent.fw.cb.commandcheckpoint.CommandCheckPoint;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class OpcUaCommandCheckPoint extends CommandCheckPoint {

    ByteString continuationPoint;
    List<NodeId> objectNodeIds;

    public ByteString getContinuationPoint() {
        return continuationPoint;
    }

    public void setContinuationPoint(ByteString continuationPoint) {
        this.continuationPoint = continuationPoint;
    }

    public List<NodeId> getObjectNodeIds() {
        return objectNodeIds;
    }

    public void setObjectNodeIds(List<NodeId> objectNodeIds) {
        this.objectNodeIds = objectNodeIds;
    }

}
