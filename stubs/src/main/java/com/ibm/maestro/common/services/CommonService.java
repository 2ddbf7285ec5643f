// Stand-in for the vendor platform's common service: hands out REST clients.
package com.ibm.maestro.common.services;

import com.ibm.maestro.common.http.RestClientx;

public class CommonService {

	public RestClientx getRestClient() {
		return new RestClientx();
	}
}
