/*
 * Declares one call that reads the value at a locator through a Modbus master.
 */
package com.cyvalix.agent.protocolutils.modbus.tcp;

import com.serotonin.modbus4j.ModbusMaster;
import com.serotonin.modbus4j.locator.BaseLocator;

public interface ModbusTcpNetworkUtils {
    Object getValue(ModbusMaster ipMaster, BaseLocator locator) throws Exception;
}
