// Stand-in for the vendor platform's REST client: Wink's RestClient, which holds no connection
// between requests, so close has nothing to release.
package com.ibm.maestro.common.http;

import org.apache.wink.client.RestClient;

public class RestClientx extends RestClient {

	public void close() {
	}
}
