/*
 * Protocols an endpoint keys its ports by; EndPoint's JSON uses each constant's name.
 */
package elb.services.datamodel.specification;

public enum Protocol {

	HTTP, HTTPS, BBSON, WSX, SIP;

	private Protocol() {
	}

	static final long serialVersionUID = -8754088058897717670L;
}
