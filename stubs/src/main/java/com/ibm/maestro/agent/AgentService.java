// Stand-in for the vendor platform's agent, which runs operations on other machines of a
// deployment. That agent is not rebuilt: this one logs each operation it is asked to run.
package com.ibm.maestro.agent;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.HttpException;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

public class AgentService {

	private static final Logger logger = Logger.getLogger(AgentService.class.getName());

	public void invokeOperation(JSONObject operation) throws HttpException {
		try {
			logger.info("operation requested: " + operation.serialize(true));
		} catch (IOException e) {
			throw new HttpException(500, e.getMessage());
		}
	}

	public URI getDeploymentDocument() {
		throw new UnsupportedOperationException("no deployment document outside the platform");
	}
}
