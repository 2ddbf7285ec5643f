// Stand-in for the vendor platform's user principal: a principal with a name.
package com.ibm.maestro.common.http;

import java.security.Principal;

public class MaestroUserPrincipal implements Principal {

	private final String name;

	public MaestroUserPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
