package com.cyvalix.mqtt;

/**
 * Only QoS 0 and 1 are supported; MQTT QoS 2 has no constant.
 */
public enum IotQos {

	/**
     * QoS0 - the message gets delivered no more than once. This level incurs the
     * lowest overhead.
     */
	QOS0(0),
	
	/**
     * QoS1 - the message gets delivered at least once. This level incurs some
     * overhead, as receipt of the message by the intended receiver must be
     * confirmed and retransmission occurs until confirmation is received.
     */
	QOS1(1);

	private final int qos;
	
	private IotQos(int qos) {
		this.qos = qos;
	}
	
	public int getValue() {
		return this.qos;
	}
	
	/**
	 * Maps a raw MQTT QoS number to the enum; any value other than 0 or 1 throws
	 * IllegalArgumentException.
	 */
	public static IotQos valueOf(int qos) {
		if (qos == 0) {
			return QOS0;
		} else if (qos == 1) {
			return QOS1;
		} else {
			throw new IllegalArgumentException("QoS not supported");
		}
	}
}
