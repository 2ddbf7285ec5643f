/*
 * Declares the operations on stored applications: fetch one by ID or all as one JSONObject,
 * reserve or onboard one, replace its certificate, and remove it or one endpoint; each may throw
 * any Exception.
 */
package elb.services.interfaces.specification;

import com.ibm.json.java.JSONObject;

import elb.services.datamodel.specification.Application;

/**
 * Application operations that the REST resource calls through ApplicationSC.
 */
public interface Applications {

	public Application information(String applicationID) throws Exception;

	public JSONObject informations() throws Exception;

	public void reserveApplication(Application application) throws Exception;

	public void onBoardApplication(Application application) throws Exception;

	public void updateCert(String applicationID, String cert) throws Exception;

	public void removeApplication(String applicationID) throws Exception;

	public void removeEndpoint(String applicationID, String endpointIP) throws Exception;

}
