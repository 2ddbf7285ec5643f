package elb.services.datamodel.specification;

import com.ibm.json.java.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class EndPoint {

	/**
	 * Constructor
	 */
	public EndPoint() {
	}

	/**
	 * Constructor
	 * 
	 * @param ipAddress
	 * @param hostName
	 */
	public EndPoint(String ipAddress, String hostName) {
		this.ipAddress = ipAddress;
		this.hostName = hostName;
	}

	/**
	 * ports by protocol
	 */
	private final Map<Protocol, Long> ports = new HashMap<Protocol, Long>();

	private String hostName = "";

	private String ipAddress = "";

	/**
	 * IP address
	 * 
	 * @return IP address
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * Port
	 * 
	 * @param protocol
	 * @return the port
	 */
	public Number getPort(Protocol protocol) {
		return ports.get(protocol);
	}

	/**
	 * @return all the ports
	 */
	public Map<Protocol, Long> allPorts() {
		// Returns the live map, so callers' changes alter this endpoint.
		return ports;
	}

	/**
	 * hostName
	 * 
	 * @return hostname
	 */
	public String getHostName() {
		return hostName;
	}

	// setters

	/**
	 * set hostname
	 * 
	 * @param hostName
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * set ip address
	 * 
	 * @param ipAddress
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * set port by protocol
	 * 
	 * @param protocol
	 * @param port
	 */
	public void setPort(Protocol protocol, long port) {
		ports.put(protocol, port);
	}

	/**
	 * Equal when IP address, host name and ports are all equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EndPoint)) {
			return false;
		}
		EndPoint other = (EndPoint) obj;
		return Objects.equals(ipAddress, other.ipAddress) && Objects.equals(hostName, other.hostName) && ports.equals(other.ports);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ipAddress, hostName, ports);
	}

	public JSONObject toJson() {
		JSONObject ep = new JSONObject();
		ep.put("HostName", hostName);
		// The IP is stored under the key ExternalIP; fromJson reads the same key.
		ep.put("ExternalIP", ipAddress);

		JSONObject ports = new JSONObject();
		ep.put("Ports", ports);
		for (Map.Entry<Protocol, Long> port : this.ports.entrySet()) {
			ports.put(port.getKey().name(), port.getValue());
		}

		return ep;
	}

	public static EndPoint fromJson(JSONObject epJson) {
		// Argument order is IP first, then host name.
		EndPoint ep = new EndPoint((String) epJson.get("ExternalIP"), (String) epJson.get("HostName"));

		JSONObject ports = (JSONObject) epJson.get("Ports");
		for (Map.Entry<String, Long> port : (Set<Map.Entry<String, Long>>) ((Map) ports).entrySet()) {
			// Keys must match Protocol names exactly or valueOf throws; values must be Long or the
			// cast fails.
			ep.setPort(Protocol.valueOf(port.getKey()), port.getValue());
		}

		return ep;
	}

	static final long serialVersionUID = -4388943350580709796L;

}
