/*
 * Models a BACnet/IP controller for storage and exchange. Its identity is the triple of instance
 * number, IP address and network number, used in the same way by getConditions, getIdentifier and
 * validateControllerJSON. getChildControllerTableJSON supplies every stored column, keyed by table
 * column constants, and getChildInsertBuilder turns that JSON into an insert. getChildJSON and
 * toJSON give smaller views keyed by plain names.
 */
package com.cyvalix.agent.contexts.bacnet.ip;

import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.sqllite.Condition;
import com.cyvalix.agent.sqllite.InsertQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.tables.BacNetIpControllerTable;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.utilities.CyvalixJavaController;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class BacnetIpController extends CyvalixJavaController {
	
	private static final Logger LOGGER = LogManager.getLogger(BacnetIpController.class.getName());
	
	private int instanceNumber;
	private int networkNumber;
	/**
	 * These device properties start at -1 and keep that value until set. Unset values are written
	 * to the table as -1.
	 */
	private int maxApduLength = -1;
	private int segmentationSupport = -1;
	private long servicesSupported = -1;
	private int vendorId = -1;
	private String vendorName;
	private String modelName;
	/**
	 * Starts as an empty string rather than null, so the stored column gets "" when no master
	 * address was set.
	 */
	private String masterIpAddress = "";
	public String getMasterIpAddress() {
		return masterIpAddress;
	}
	public void setMasterIpAddress(String masterIpAddress) {
		this.masterIpAddress = masterIpAddress;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	private String interfaceAddress;
	private String broadcast;
	private int subnet;
	private int port;
	
	public int getSubnet() {
		return subnet;
	}
	public void setSubnet(int subnet) {
		this.subnet = subnet;
	}
	public void setInterfaceAddress(String interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}
	public String getInterfaceAddress() {
		return interfaceAddress;
	}
	public void setBroadcast(String broadcast) {
		this.broadcast = broadcast;
	}
	public String getBroadcast() {
		return broadcast;
	}
	public int getSegmentationSupport() {
		return segmentationSupport;
	}
	public void setSegmentationSupport(int segmentationSupport) {
		this.segmentationSupport = segmentationSupport;
	}
	public int getVendorId() {
		return vendorId;
	}
	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}
	public long getServicesSupported() {
		return servicesSupported;
	}
	public void setServicesSupported(long servicesSupported) {
		this.servicesSupported = servicesSupported;
	}
	public String getVendorName() {
		return vendorName;
	}
	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public int getInstanceNumber() {
		return instanceNumber;
	}
	public void setInstanceNumber(int instanceNumber) {
		this.instanceNumber = instanceNumber;
	}
	
	@Override
	public String toString() {
		return "Bacnet IP : "+super.toString();
	}
	@Override
	public CyvalixControllerType getType() {
		return CyvalixControllerType.BACNET_IP;
	}
	
	@Override
	public InsertQueryBuilder getChildInsertBuilder() {
		try {
			// Any exception while building is logged and null is returned, so callers must check
			// for null before executing the insert.
			return new InsertQueryBuilder().table(BacNetIpControllerTable.getTable()).insertValues(getChildControllerTableJSON());
		}
		catch(Exception e) {
			LOGGER.info("Exception occurred ", e);
		}
		return null;

	}
	
	@Override
	public JSONObject getChildControllerTableJSON() {

		JSONObject bacnetIpControllerJSON = new JSONObject();
		// ID uses the generic controller table constant, which ties this child row to its parent
		// controller row. Every other key is a BACnet/IP column.
		bacnetIpControllerJSON.put(ControllerTable.ID, getId());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.INSTANCE_NUMBER, getInstanceNumber());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.IP_ADDRESS, getIpAddress());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.NETWORK_NUMBER, getNetworkNumber());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.INTERFACE_ADDRESS, getInterfaceAddress());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.BROADCAST , getBroadcast());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.PORT, getPort());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.SUBNET, getSubnet());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.MAX_APDU_LENGTH, getMaxApduLength());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.VENDOR_ID, getVendorId());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.SEGMENTATION_SUPPORT, getSegmentationSupport());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.SERVICES_SUPPORTED, getServicesSupported());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.MASTER_IP_ADDRESS, getMasterIpAddress());
		
		return bacnetIpControllerJSON;
	}

	@Override
	public JSONObject getChildJSON() {

		JSONObject bacnetIpControllerJSON = new JSONObject();
		// A reduced view: name, the three identity fields and the port, with the device and
		// network-interface details left out.
		bacnetIpControllerJSON.put(ControllerTable.NAME, getName());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.INSTANCE_NUMBER.getColumn(), getInstanceNumber());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.IP_ADDRESS.getColumn(), getIpAddress());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.NETWORK_NUMBER.getColumn(), getNetworkNumber());
		bacnetIpControllerJSON.put(BacNetIpControllerTable.PORT.getColumn(), getPort());
		return bacnetIpControllerJSON;
	}

	@Override
	public List<Condition> getConditions() {

		List<Condition> conditions = new ArrayList<>();

		// All three identity fields must match for a stored row to count as the same controller.
		conditions.add(new Condition(BacNetIpControllerTable.IP_ADDRESS, Operator.EQUALS, getIpAddress()));
		conditions.add(new Condition(BacNetIpControllerTable.INSTANCE_NUMBER, Operator.EQUALS, getInstanceNumber()));
		conditions.add(new Condition(BacNetIpControllerTable.NETWORK_NUMBER, Operator.EQUALS, getNetworkNumber()));
		return conditions;
	}
	
	@Override
	public String getIdentifier() {
		// Joins the identity triple with colons. For example, instance number 5 on network 2 gives
		// "5:" followed by the IP address and then ":2".
		return getInstanceNumber() + ":"+ getIpAddress() + ":" + getNetworkNumber(); 
	}

	public int getNetworkNumber() {
		return networkNumber;
	}

	public void setNetworkNumber(int networkNumber) {
		this.networkNumber = networkNumber;
	}

	public int getMaxApduLength() {
		return maxApduLength;
	}

	public void setMaxApduLength(int maxApduLength) {
		this.maxApduLength = maxApduLength;
	}
	
	@Override
	public JSONObject toJSON() {
		
		// Adds model name, vendor name and vendor id on top of the parent's JSON. Vendor id may be
		// -1 if it was never set.
		JSONObject jsonObject = super.toJSON();
		jsonObject.put("modelName", modelName);
		jsonObject.put("vendorName", vendorName);
		jsonObject.put("vendorId", vendorId);
		
		return jsonObject;
	}
	
	public static void validateControllerJSON(JSONObject controller) throws Exception {
		// The check is short-circuit: the method returns as soon as all three identity keys pass
		// containsValueCheck. If any key fails, it throws with the offending JSON in the message.
		if (containsValueCheck("ipAddress", controller) && containsValueCheck("instanceNumber", controller)
				 && containsValueCheck("networkNumber", controller)) {
			return;
		}
		throw new Exception("ControllerJSON of type BACnet must have keys ipAddress,instanceNumber,networkNumber "
				+ " and json is ->" + controller);
	}
}
