/*
 * Declares the storage operations for applications, their endpoints and their signer certificates,
 * each keyed by application ID. Every method declares a checked Exception, so callers must be
 * ready for failure from whatever store backs it.
 */
package elb.services.datasource;

import com.ibm.json.java.JSONObject;

import elb.services.datamodel.specification.Application;
import elb.services.datamodel.specification.EndPoint;

public interface DataSource  {
	
	public Application getApplication (String appid) throws Exception;
	
	public JSONObject getApplications () throws Exception;
	
	public void deleteApplication (String applicationID) throws Exception;
	
	public void deleteEndpoint (String applicationID, String endpointIP) throws Exception;
	
	public void deleteAllEndpoints (String applicationID) throws Exception;
	
	public void AddEndpoint (String applicationID, EndPoint endpoint) throws Exception;
	
	/**
	 * Endpoints are identified by IP address within a single application.
	 */
	public EndPoint getEndpoint (String applicationID, String endpointIP) throws Exception;
	
	public EndPoint [] getAllEndpoints (String applicationID) throws Exception;
	
	/**
	 * Callers use this both to merge into an already stored application and to reserve a new one,
	 * so an implementation may reject the call.
	 */
	public void createApplicationIfNotExist (Application application) throws Exception;
	
	public void updateCert (String applicationID, String cert) throws Exception;
	
}
